/*
 * Adds reload to plain MyBatis without building its own session factory. As a
 * ConfigurationCustomizer it captures the Configuration that the auto-configuration prepared. As a
 * SqlSessionFactoryBeanCustomizer it then installs a MybatisReloadableConfiguration built from the
 * mapper scanners and, when one was captured, that configuration. It also binds the mybatis
 * properties and creates a DirectoryWatcher over the session template. It is disabled when the
 * MyBatis-Plus configuration class is present, leaving that case to the Plus variant.
 */
package xyz.alvebex.mybatis;

import java.util.List;

import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.boot.autoconfigure.ConfigurationCustomizer;
import org.mybatis.spring.boot.autoconfigure.MybatisAutoConfiguration;
import org.mybatis.spring.boot.autoconfigure.SqlSessionFactoryBeanCustomizer;
import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

import xyz.alvebex.DirectoryWatcher;
import xyz.alvebex.MybatisReloadProperties;

/**
 * MyBatis热加载自动配置：由MybatisAutoConfiguration创建SqlSessionFactory，
 * 只把其中的Configuration换成可重新加载的MybatisReloadableConfiguration
 */
@AutoConfiguration
@ConditionalOnClass(MybatisAutoConfiguration.class)
@ConditionalOnMissingClass("com.baomidou.mybatisplus.core.MybatisConfiguration")
public class MybatisReloadAutoConfiguration implements ConfigurationCustomizer, SqlSessionFactoryBeanCustomizer {

    /**
     * These are all MapperScannerConfigurer beans, handed on to each reloadable configuration this
     * class builds.
     */
    private final List<MapperScannerConfigurer> mapperScannerConfigurers;

    /** MybatisAutoConfiguration创建的Configuration，使用mybatis.config-location时为null */
    private Configuration configuration;

    public MybatisReloadAutoConfiguration(List<MapperScannerConfigurer> mapperScannerConfigurers) {
        this.mapperScannerConfigurers = mapperScannerConfigurers;
    }

    @Override
    public void customize(Configuration configuration) {
        // Only kept for the factory bean callback below; if that callback comes first, this field
        // is still null.
        this.configuration = configuration;
    }

    @Override
    public void customize(SqlSessionFactoryBean factoryBean) {
        // A null field means no Configuration was handed in, so a fresh reloadable one is made;
        // otherwise the prepared one goes to the constructor.
        factoryBean.setConfiguration(this.configuration == null
                ? new MybatisReloadableConfiguration(mapperScannerConfigurers)
                : new MybatisReloadableConfiguration(mapperScannerConfigurers, this.configuration));
    }

    /**
     * Binds keys such as mybatis.mapper-locations, the same key the example's TeamMapper relies
     * on.
     */
    @Bean
    @ConfigurationProperties(prefix = "mybatis")
    public MybatisReloadProperties mybatisReloadProperties() {
        return new MybatisReloadProperties();
    }

    @Bean
    public DirectoryWatcher directoryWatcher(SqlSessionTemplate sqlSessionTemplate,
                                             MybatisReloadProperties mybatisReloadProperties) {
        return new DirectoryWatcher(sqlSessionTemplate, mybatisReloadProperties);
    }
}
