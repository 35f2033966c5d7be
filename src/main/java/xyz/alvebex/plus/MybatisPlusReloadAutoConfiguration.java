/*
 * Counterpart for MyBatis-Plus. It only customizes the factory bean, replacing its configuration
 * with a new MybatisPlusReloadableConfiguration built from the mapper scanners. It also registers
 * properties bound under mybatis-plus, together with a DirectoryWatcher. Unlike the plain variant,
 * it captures no prepared Configuration and uses only the one-argument constructor.
 */
package xyz.alvebex.plus;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration;
import com.baomidou.mybatisplus.autoconfigure.SqlSessionFactoryBeanCustomizer;
import com.baomidou.mybatisplus.spring.MybatisSqlSessionFactoryBean;

import java.util.List;

import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

import xyz.alvebex.DirectoryWatcher;
import xyz.alvebex.MybatisReloadProperties;

/**
 * MyBatis-Plus热加载自动配置：由MybatisPlusAutoConfiguration创建SqlSessionFactory，
 * 只把其中的Configuration换成可重新加载的MybatisPlusReloadableConfiguration
 */
@AutoConfiguration
@ConditionalOnClass(MybatisPlusAutoConfiguration.class)
public class MybatisPlusReloadAutoConfiguration implements SqlSessionFactoryBeanCustomizer {

    /**
     * This holds every scanner bean, which is passed to the reloadable configuration.
     */
    private final List<MapperScannerConfigurer> mapperScannerConfigurers;

    public MybatisPlusReloadAutoConfiguration(List<MapperScannerConfigurer> mapperScannerConfigurers) {
        this.mapperScannerConfigurers = mapperScannerConfigurers;
    }

    @Override
    public void customize(MybatisSqlSessionFactoryBean factoryBean) {
        factoryBean.setConfiguration(new MybatisPlusReloadableConfiguration(mapperScannerConfigurers));
    }

    /**
     * The bean names match the plain configuration; only one of the two is active, since that one
     * is off when MyBatis-Plus is present.
     */
    @Bean
    @ConfigurationProperties(prefix = "mybatis-plus")
    public MybatisReloadProperties mybatisReloadProperties() {
        return new MybatisReloadProperties();
    }

    @Bean
    public DirectoryWatcher directoryWatcher(SqlSessionTemplate sqlSessionTemplate,
                                             MybatisReloadProperties mybatisReloadProperties) {
        return new DirectoryWatcher(sqlSessionTemplate, mybatisReloadProperties);
    }
}
