/*
 * Checks that reloading NameMapper leaves the statements of both mappers in place: NameMapper's
 * names is back, and NameMapperExt's count, whose namespace starts with the same prefix, is
 * untouched.
 */
package xyz.alvebex.mybatis;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mybatis.spring.mapper.MapperScannerConfigurer;

import xyz.alvebex.plus.mapper.NameMapper;
import xyz.alvebex.plus.mapper.NameMapperExt;

class MybatisReloadableConfigurationTest {

    @Test
    void reloadKeepsStatementsOfAMapperWhoseNameStartsWithTheReloadedOne() throws Exception {
        MapperScannerConfigurer scanner = new MapperScannerConfigurer();
        scanner.setBasePackage("xyz.alvebex.plus.mapper");
        MybatisReloadableConfiguration configuration = new MybatisReloadableConfiguration(List.of(scanner));
        configuration.addMapper(NameMapper.class);
        configuration.addMapper(NameMapperExt.class);

        configuration.reload(NameMapper.class);

        // A statement id is the mapper's full class name plus a dot and the method name.
        assertThat(configuration.hasStatement(NameMapper.class.getName() + ".names")).isTrue();
        assertThat(configuration.hasStatement(NameMapperExt.class.getName() + ".count")).isTrue();
    }
}
