/*
 * Applies the same runtime reload scheme to MyBatis-Plus's MybatisConfiguration: reload removes
 * the mapper interface from the MyBatis-Plus registry map, clears its markers and namespace
 * entries, then reloads it through MybatisClassLoader and registers it again. reloadXml clears the
 * namespace and re-parses one XML resource. Unlike the plain MyBatis variant, it also clears the
 * registry cache kept by GlobalConfigUtils, and it has no constructor that copies settings from
 * another configuration.
 */
package xyz.alvebex.plus;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.MybatisMapperRegistry;
import com.baomidou.mybatisplus.core.override.MybatisMapperProxyFactory;
import com.baomidou.mybatisplus.core.toolkit.GlobalConfigUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.binding.MapperRegistry;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.core.io.Resource;

import xyz.alvebex.MybatisClassLoader;
import xyz.alvebex.ReloadAssist;
import xyz.alvebex.ReloadableConfiguration;

public class MybatisPlusReloadableConfiguration extends MybatisConfiguration implements ReloadableConfiguration {

    /**
     * Computed by ReloadAssist from the scanner configurers and used only to build the class
     * loader in reload.
     */
    private String basePackages;

    MybatisPlusReloadableConfiguration(List<MapperScannerConfigurer> mapperScannerConfigurers) {
        this.basePackages = ReloadAssist.initBasePackages(mapperScannerConfigurers);
    }


    @SuppressWarnings("unchecked")
    @Override
    public <T> void reload(Class<T> type) throws Exception {
        // 将旧类从MapperRegistry删除
        MapperRegistry registry = getMapperRegistry();
        // The field is looked up on MybatisMapperRegistry, so field.get throws
        // IllegalArgumentException if getMapperRegistry returns an object that is not a
        // MybatisMapperRegistry.
        Field field = MybatisMapperRegistry.class.getDeclaredField("knownMappers");
        field.setAccessible(true);
        Map<Class<?>, MybatisMapperProxyFactory<?>> knownMappers =
                (Map<Class<?>, MybatisMapperProxyFactory<?>>) field.get(registry);
        knownMappers.remove(type);
        // 清除原有加载过的资源信息
        String resource = type.toString();
        // All four markers must go: the three loaded resources, or addMapper skips re-reading the
        // annotations and the sibling XML, such as "com/a/UserMapper.xml", and MyBatis-Plus's
        // registry cache entry, or no BaseMapper statements are injected again.
        removeLoadedResource(resource);
        GlobalConfigUtils.getMapperRegistryCache(this).remove(resource);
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
        // addMapper sees no markers for this type, so it reads the annotations and the sibling XML
        // of the freshly loaded class again.
        addMapper(reloadType);
    }

    @Override
    public void reloadXml(String nameSpace, Resource mapperLocation) throws IOException {
        InputStream inputStream = mapperLocation.getInputStream();
        // The string has to match the key recorded at first load, or parse treats the resource as
        // already loaded and adds nothing.
        String resource = mapperLocation.toString();
        removeLoadedResource(resource);
        // Clearing the namespace first keeps the re-parse from failing on ids that are still
        // registered.
        removeSqlInfoByKey(nameSpace);
        XMLMapperBuilder xmlMapperBuilder = new XMLMapperBuilder(inputStream, this, resource, getSqlFragments());
        xmlMapperBuilder.parse();
    }

    @Override
    public void removeSqlInfoByKey(String key) {
        removeCache(key);
        removeParameterMap(key);
        removeResultMap(key);
        removeSqlFragments(key);
        removeKeyGenerators(key);
        removeMappedStatement(key);
    }

    @Override
    public void removeLoadedResource(String resource) {
        loadedResources.remove(resource);
    }


    private void removeCache(String key) {
        caches.remove(key);
    }

    private void removeParameterMap(String prefix) {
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
    public Collection<Class<?>> knownMapperKeySet() {
        // Reads the MyBatis-Plus registry rather than the inherited mapperRegistry, matching the
        // MybatisMapperRegistry whose map reload edits.
        return mybatisMapperRegistry.getMappers();
    }

    @Override
    public Collection<String> loadedResources() {
        return Collections.unmodifiableCollection(loadedResources);
    }
}
