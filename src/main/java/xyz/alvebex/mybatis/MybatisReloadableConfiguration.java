/*
 * Lets a MyBatis configuration drop and rebuild a mapper at runtime, either from its interface or
 * from a mapper XML resource. reload removes the interface from the registry's private
 * knownMappers map by reflection, clears the loaded-resource markers and all namespace-keyed
 * statements, maps, fragments, key generators and the cache, then loads the class again through a
 * MybatisClassLoader built with basePackages and calls addMapper. reloadXml clears the same
 * namespace state and re-parses the resource with XMLMapperBuilder. basePackages is computed once,
 * at construction, from the scanner configurers.
 */
package xyz.alvebex.mybatis;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.binding.MapperProxyFactory;
import org.apache.ibatis.binding.MapperRegistry;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.core.io.Resource;

import xyz.alvebex.MybatisClassLoader;
import xyz.alvebex.ReloadAssist;
import xyz.alvebex.ReloadableConfiguration;

public class MybatisReloadableConfiguration extends Configuration implements ReloadableConfiguration {

    /**
     * Package string built by ReloadAssist from the scanner configurers; it is handed to every
     * MybatisClassLoader that reload creates.
     */
    private String basePackages;


    MybatisReloadableConfiguration(List<MapperScannerConfigurer> mapperScannerConfigurers) {
        this.basePackages = ReloadAssist.initBasePackages(mapperScannerConfigurers);
    }

    MybatisReloadableConfiguration(List<MapperScannerConfigurer> mapperScannerConfigurers,
                                   Configuration configuration) {
        this.copy(configuration);
        this.basePackages = ReloadAssist.initBasePackages(mapperScannerConfigurers);
    }

    @Override
    public void reloadXml(String nameSpace, Resource mapperLocation) throws IOException {
        // The resource key is mapperLocation.toString(), so removing it only works if this string
        // equals the one recorded when the XML was first loaded; parse skips any resource still in
        // loadedResources.
        InputStream inputStream = mapperLocation.getInputStream();
        String resource = mapperLocation.toString();
        removeLoadedResource(resource);
        // Without this, re-parsing would add ids that already exist, and Configuration's strict
        // maps reject a duplicate key.
        removeSqlInfoByKey(nameSpace);
        XMLMapperBuilder xmlMapperBuilder = new XMLMapperBuilder(inputStream, this, resource, getSqlFragments());
        xmlMapperBuilder.parse();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void reload(Class<T> type) throws Exception {
        // 将旧类从MapperRegistry删除
        MapperRegistry registry = getMapperRegistry();
        // MapperRegistry has no removal method, so its private map is edited directly; if the old
        // entry stayed, addMapper would refuse the type as already known.
        Field field = MapperRegistry.class.getDeclaredField("knownMappers");
        field.setAccessible(true);
        Map<Class<?>, MapperProxyFactory<?>> knownMappers = (Map<Class<?>, MapperProxyFactory<?>>) field.get(registry);
        knownMappers.remove(type);
        // 清除原有加载过的资源信息
        String resource = type.toString();
        // For com.a.UserMapper the three markers are "interface com.a.UserMapper",
        // "namespace:com.a.UserMapper" and "com/a/UserMapper.xml"; any marker left behind makes
        // addMapper skip reading the annotations or the XML again.
        removeLoadedResource(resource);
        final String nameSpace = "namespace:" + type.getName();
        removeLoadedResource(nameSpace);
        final String xmlResource = type.getName().replace('.', '/') + ".xml";
        removeLoadedResource(xmlResource);
        // 清除原有的 ms、方法等信息
        removeSqlInfoByKey(type.getName());
        // 使用自定义的类加载器加载
        ClassLoader classLoader = new MybatisClassLoader(type.getClassLoader(), basePackages);
        // 重新添加
        Class<T> reloadType = (Class<T>) classLoader.loadClass(type.getName());
        // The new loader returns a different Class object, and that object becomes the registry
        // key.
        addMapper(reloadType);
    }


    /**
     * Only the environment and these scalar settings are transferred; the source's mappers,
     * statements, caches and loaded resources are not.
     */
    private void copy(Configuration configuration) {
        this.environment = configuration.getEnvironment();
        this.safeRowBoundsEnabled = configuration.isSafeRowBoundsEnabled();
        this.mapUnderscoreToCamelCase = configuration.isMapUnderscoreToCamelCase();
        this.aggressiveLazyLoading = configuration.isAggressiveLazyLoading();
        this.useGeneratedKeys = configuration.isUseGeneratedKeys();
        this.callSettersOnNulls = configuration.isCallSettersOnNulls();
        this.returnInstanceForEmptyRow = configuration.isReturnInstanceForEmptyRow();
        this.logPrefix = configuration.getLogPrefix();
        this.logImpl = configuration.getLogImpl();
        this.vfsImpl = configuration.getVfsImpl();
        this.defaultStatementTimeout = configuration.getDefaultStatementTimeout();
        this.defaultFetchSize = configuration.getDefaultFetchSize();
        this.defaultResultSetType = configuration.getDefaultResultSetType();
        this.databaseId = configuration.getDatabaseId();
        this.configurationFactory = configuration.getConfigurationFactory();
    }


    @Override
    public Collection<Class<?>> knownMapperKeySet() {
        return mapperRegistry.getMappers();
    }

    /**
     * @see org.apache.ibatis.session.Configuration#mappedStatements
     */
    @Override
    public void removeSqlInfoByKey(String key) {
        // Caches are keyed by the bare namespace, so they need an exact removal. The other maps
        // hold "namespace.id" keys, so they are removed by the "namespace." prefix.
        removeCache(key);
        removeParameterMap(key);
        removeResultMap(key);
        removeSqlFragments(key);
        removeKeyGenerators(key);
        removeMappedStatement(key);
    }

    @Override
    public void removeLoadedResource(String resource) {
        // Removing a resource that was never loaded leaves the set unchanged.
        loadedResources.remove(resource);
    }


    private void removeCache(String key) {
        caches.remove(key);
    }

    private void removeParameterMap(String prefix) {
        // With prefix "com.a.UserMapper", the key "com.a.UserMapper.selectById" goes, but
        // "com.a.UserMapperExt.find" stays because of the added dot; keys without the prefix are
        // untouched.
        parameterMaps.keySet().removeIf(key -> key.startsWith(prefix + "."));
    }

    private void removeResultMap(String prefix) {
        resultMaps.keySet().removeIf(key -> key.startsWith(prefix + "."));
    }

    private void removeSqlFragments(String prefix) {
        sqlFragments.keySet().removeIf(key -> key.startsWith(prefix + "."));
    }

    private void removeKeyGenerators(String prefix) {
        keyGenerators.keySet().removeIf(key -> key.startsWith(prefix + "."));
    }

    private void removeMappedStatement(String prefix) {
        mappedStatements.keySet().removeIf(key -> key.startsWith(prefix + "."));
    }

    @Override
    public Collection<String> loadedResources() {
        // A read-only view over the live set, so later loads and removals show through it.
        return Collections.unmodifiableCollection(loadedResources);
    }
}
