/*
 * Starts the example application, then checks two things: its session factory holds a
 * ReloadableConfiguration that knows all three mapper types, and the service line shows the rows
 * each mapper reads.
 */
package com.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.example.mapper.RoleMapper;
import com.example.mapper.TeamMapper;
import com.example.mapper.UserMapper;

import xyz.alvebex.ReloadableConfiguration;

@SpringBootTest
class ExampleApplicationTests {

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @Autowired
    private NameService nameService;

    @Test
    void startsReloadableAndAnswersTheThreeMappers() {
        // The cast on the next line relies on this check passing first.
        assertThat(sqlSessionFactory.getConfiguration()).isInstanceOf(ReloadableConfiguration.class);
        ReloadableConfiguration configuration = (ReloadableConfiguration) sqlSessionFactory.getConfiguration();
        // Mapper types are compared by name, not as classes, because a reload can register a type
        // of the same name from a MybatisClassLoader.
        assertThat(configuration.knownMapperKeySet()).extracting(Class::getName)
                .contains(UserMapper.class.getName(), RoleMapper.class.getName(), TeamMapper.class.getName());

        assertThat(nameService.line()).isEqualTo("users=[alice, bob] roles=[admin, guest] teams=[red, blue]");
    }
}
