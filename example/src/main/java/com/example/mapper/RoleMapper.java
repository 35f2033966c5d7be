package com.example.mapper;

import java.util.List;

/** SQL in RoleMapper.xml beside the interface. */
public interface RoleMapper {

    List<String> names();
}
