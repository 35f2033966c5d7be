package xyz.alvebex;

import java.io.IOException;
import java.util.Collection;

import org.springframework.core.io.Resource;

/**
 * MyBatis默认的Configuration，添加热加载功能的二次封装一层，提供重新加载支持
 */
public interface ReloadableConfiguration {

    /**
     * 重新加载自定义mapper接口
     * @param mapperInterface mapper接口
     */
    <T> void reload(Class<T> mapperInterface) throws Exception;

    /**
     * 重新加载静态mapper.xml文件
     * @param mapperInterface mapper接口的名称
     * @param resource mapper.xml
     * @throws IOException 读取mapper.xml出现异常
     */
    void reloadXml(String mapperInterface, Resource resource) throws IOException;

    /**
     * 删除已经加载的资源路径
     * @param mapperInterface mapper接口的名称
     */
    void removeLoadedResource(String mapperInterface);

    /**
     * 删除已经加载mapper.xml中的SqlInfo的mapper statement
     * @param mapperInterface mapper接口的名称
     */
    void removeSqlInfoByKey(String mapperInterface);

    /**
     * MyBatis已经加载的代理mapper列表
     * @return MyBatis已经加载的代理mapper接口
     */
    Collection<Class<?>> knownMapperKeySet();

    /**
     * MyBatis已经加载的资源列表
     * @return MyBatis已经加载的资源
     */
    Collection<String> loadedResources();
}
