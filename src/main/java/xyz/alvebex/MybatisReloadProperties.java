/*
 * Holds the mapper XML location patterns bound from configuration and expands them into resources
 * with Spring's pattern resolver, so other code can reach the same files the session factory
 * loads.
 */
package xyz.alvebex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 热加载配置：静态加载的mapper.xml路径，与应用的SqlSessionFactory加载的mapper.xml相同
 */
public class MybatisReloadProperties {

    /** mapper.xml路径，例如 classpath:mapper/*.xml */
    private String[] mapperLocations;

    public void setMapperLocations(String[] mapperLocations) {
        this.mapperLocations = mapperLocations;
    }

    /**
     * 解析所有mapper.xml路径，未配置时返回空数组
     * @return 匹配到的mapper.xml资源
     */
    public Resource[] resolveMapperLocations() {
        List<Resource> resources = new ArrayList<>();
        if (mapperLocations != null) {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            for (String mapperLocation : mapperLocations) {
                try {
                    // One pattern can match several files; the results of all patterns are
                    // appended in order, and duplicates are kept.
                    Collections.addAll(resources, resolver.getResources(mapperLocation));
                } catch (IOException e) {
                    // A location that matches nothing is skipped, as the session factory does.
                }
            }
        }
        // The result is an empty array, not null, when nothing is configured or nothing matched.
        return resources.toArray(new Resource[0]);
    }
}
