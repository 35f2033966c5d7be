/*
 * Makes the same check for MyBatis-Plus and adds two more. After the reload, the registered
 * NameMapper type must come from a MybatisClassLoader. Its inherited BaseMapper statements, such
 * as selectList and selectById, must also exist again beside its own names query. NameMapperExt,
 * whose name shares the prefix, must keep its count statement.
 */
package xyz.alvebex.plus;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mybatis.spring.mapper.MapperScannerConfigurer;

import xyz.alvebex.MybatisClassLoader;
import xyz.alvebex.plus.mapper.NameMapper;
import xyz.alvebex.plus.mapper.NameMapperExt;

class MybatisPlusReloadableConfigurationTest {

    @Test
    void reloadKeepsBaseMapperStatementsAndTheMappersOwn() throws Exception {
        MapperScannerConfigurer scanner = new MapperScannerConfigurer();
        scanner.setBasePackage("xyz.alvebex.plus.mapper");
        MybatisPlusReloadableConfiguration configuration = new MybatisPlusReloadableConfiguration(List.of(scanner));
        configuration.addMapper(NameMapper.class);
        configuration.addMapper(NameMapperExt.class);

        configuration.reload(NameMapper.class);

        // The test filters by name because the reloaded type is a different Class object from the
        // NameMapper imported here.
        assertThat(configuration.knownMapperKeySet()).filteredOn(type -> type.getName().equals(NameMapper.class.getName()))
                .singleElement().extracting(Class::getClassLoader).isInstanceOf(MybatisClassLoader.class);
        String namespace = NameMapper.class.getName();
        // These ids come from BaseMapper, not from this interface, so the reload must register
        // them again.
        assertThat(configuration.hasStatement(namespace + ".selectList")).isTrue();
        assertThat(configuration.hasStatement(namespace + ".selectById")).isTrue();
        assertThat(configuration.hasStatement(namespace + ".names")).isTrue();
        assertThat(configuration.hasStatement(NameMapperExt.class.getName() + ".count")).isTrue();
    }
}
