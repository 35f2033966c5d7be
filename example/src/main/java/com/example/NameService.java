/*
 * Builds one text line from the user, role and team mappers, which are injected once through the
 * constructor and queried in turn on every call to line.
 */
package com.example;

import org.springframework.stereotype.Service;

import com.example.mapper.RoleMapper;
import com.example.mapper.TeamMapper;
import com.example.mapper.UserMapper;

@Service
public class NameService {

    private final UserMapper userMapper;

    private final RoleMapper roleMapper;

    private final TeamMapper teamMapper;

    public NameService(UserMapper userMapper, RoleMapper roleMapper, TeamMapper teamMapper) {
        this.userMapper = userMapper;
        this.roleMapper = roleMapper;
        this.teamMapper = teamMapper;
    }

    /** One line of the three mappers' results. */
    public String line() {
        // Each list is appended through its toString, giving forms such as users=[alice, bob], as
        // the application test expects.
        return "users=" + userMapper.names() + " roles=" + roleMapper.names() + " teams=" + teamMapper.names();
    }
}
