/*
 * Watches compiled output directories for changed mapper interface class files and mapper XML
 * files and reloads the matching mapper into the MyBatis configuration. The constructor creates
 * the watch service. Spring then calls afterPropertiesSet, which fills the three lookup sets and
 * maps from the configuration's known mappers and the configured mapper locations and registers
 * their directories. After that it starts one background thread that turns each change event back
 * into a mapper interface name. The maps are filled before the thread starts and are only read by
 * it afterwards. destroy interrupts that thread and closes the watch service.
 */
package xyz.alvebex;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.ibatis.builder.xml.XMLMapperEntityResolver;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.parsing.XPathParser;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * mapper.xml目标热加载文件监听：
 * 找到内存中所有需要热加载的mapper.xml或者mapper.class，监听它，一旦发生变化程序自动处理。
 * 只处理编译输出目录 target/classes 下的文件变化。
 */
public class DirectoryWatcher implements InitializingBean, DisposableBean {

    private final Logger logger = LoggerFactory.getLogger(DirectoryWatcher.class);

    /**
     * Stays null when the file system cannot create a watch service, which the other methods check
     * before use.
     */
    private WatchService watcher = null;

    /**
     * Created in watching; destroy checks it for null because it is never set when registration
     * throws.
     */
    private ExecutorService executorService = null;

    /** mapper接口和mapper.xml路径的映射关系 */
    private final BiMap<String, String> mapperInterface2XmlPath = HashBiMap.create();

    /** 静态mapper接口列表 */
    private final Set<String> predefinedMapperInterface = new HashSet<>();

    /** 已知的mapper接口列表 */
    private final Set<String> knownMappers = new HashSet<>();

    /**
     * Only used to resolve the configured mapper.xml locations that are matched against known
     * mapper namespaces.
     */
    private final MybatisReloadProperties mybatisReloadProperties;

    private final SqlSessionTemplate sqlSessionTemplate;

    private final ReloadableConfiguration reloadableConfiguration;

    /**
     *  编译输出目录（target/classes/），用于截取变更文件在classes后面的路径
     */
    private final String outputTarget;

    /**
     * 启动banner
     */
    private final String banner = "  __  __       _           _   _       _____      _                 _\n |  \\/  |     | |         | | (_)     |  __ \\    | |               | |\n | \\  / |_   _| |__   __ _| |_ _ ___  | |__) |___| | ___   __ _  __| | ___ _ __\n | |\\/| | | | | '_ \\ / _` | __| / __| |  _  // _ \\ |/ _ \\ / _` |/ _` |/ _ \\ '__|\n | |  | | |_| | |_) | (_| | |_| \\__ \\ | | \\ \\  __/ | (_) | (_| | (_| |  __/ |\n |_|  |_|\\__, |_.__/ \\__,_|\\__|_|___/ |_|  \\_\\___|_|\\___/ \\__,_|\\__,_|\\___|_|\n          __/ |\n         |___/\nhttps://www.mybatis-reloader.example";

    public DirectoryWatcher(SqlSessionTemplate sqlSessionTemplate, MybatisReloadProperties mybatisReloadProperties) {
        this.mybatisReloadProperties = mybatisReloadProperties;
        this.sqlSessionTemplate = sqlSessionTemplate;
        // The session's configuration must implement ReloadableConfiguration, or construction
        // fails with a ClassCastException.
        this.reloadableConfiguration = (ReloadableConfiguration) sqlSessionTemplate.getConfiguration();
        try {
            this.watcher = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            logger.error("FileSystem new WatchService发生错误", e);
        }
        // This is "target/classes/" or "target\classes\". Its length is the offset used when
        // cutting event paths.
        this.outputTarget = "target"
                            + FileSystems.getDefault().getSeparator()
                            + "classes"
                            + FileSystems.getDefault().getSeparator();
    }

    @Override
    public void afterPropertiesSet() {
        try {
            // Registration must finish before watching starts, because the loop reads knownMappers
            // and the XML path map without locking.
            registerListening();
        } catch (Exception e) {
            logger.error("注册监听失败", e);
            // A registration exception stops here, so no watch thread is started and no banner is
            // printed.
            return;
        }
        watching();
        printBanner();
    }

    @Override
    public void destroy() throws IOException {
        // The interrupt ends the watch loop, so its non-daemon thread no longer keeps the JVM alive.
        if (executorService != null) {
            executorService.shutdownNow();
        }
        if (watcher != null) {
            watcher.close();
        }
    }

    /**
     * 打印启动banner
     */
    private void printBanner() {
        System.out.println(banner);
    }

    /**
     * 注册文件监听
     * @throws Exception 注册出现异常
     */
    private void registerListening() throws Exception {
        if (watcher == null) {
            logger.info("当前文件系统不支持文件更改的监听！");
            return;
        }
        Set<Path> toWatchDirectory = getWatchDirectory();
        if (toWatchDirectory.size() == 0) {
            logger.info("没有检测到需要热加载的mapper接口！");
            return;
        }
        for (Path path : toWatchDirectory) {
            // Only modifications are watched, so newly created or deleted files produce no events.
            path.register(this.watcher, StandardWatchEventKinds.ENTRY_MODIFY);
        }
    }

    /**
     * 开始监听文件变化
     */
    private void watching() {
        executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            for (;;) {
                WatchKey key;
                try {
                    // take blocks until some registered directory has pending events; the
                    // interrupt sent by shutdownNow lands here and ends the thread.
                    key = this.watcher.take();
                } catch (InterruptedException x) {
                    return;
                }
                for (WatchEvent<?> event: key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    // OVERFLOW means events were lost and carries no file name, so it is skipped.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>)event;
                    Path file = ev.context();
                    // The event only carries a name relative to the watched directory, so it is
                    // resolved against that directory to get a full path.
                    Path child = ((Path) key.watchable()).resolve(file);
                    String changedFileName = child.toString();
                    int index = changedFileName.indexOf(this.outputTarget);
                    if (index < 0) {
                        continue;
                    }
                    // For example, /app/target/classes/com/foo/UserMapper.class becomes
                    // com/foo/UserMapper.class after the prefix is cut.
                    changedFileName = changedFileName.substring(index + this.outputTarget.length());
                    String clazzName = "";
                    if (changedFileName.endsWith(".class")) {
                        // Dropping the six characters of ".class" and turning separators into dots
                        // gives com.foo.UserMapper, which must be a known mapper.
                        clazzName = changedFileName.substring(0, changedFileName.length() - 6)
                                .replaceAll(getFileSystemSeparator(), ".");
                        if (!this.knownMappers.contains(clazzName)) {
                            continue;
                        }
                    } else if (changedFileName.endsWith(".xml")) {
                        // The inverse view maps a relative XML path back to its interface name,
                        // which works because the BiMap keeps paths unique.
                        clazzName = this.mapperInterface2XmlPath.inverse().get(changedFileName);
                        if (clazzName == null) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                    logger.info("开始重新加载：" + clazzName);
                    try {
                        Class<?> mapperInterface = Class.forName(clazzName);
                        //重新加载对应的自定义mapper Statment到全局配置中
                        reloadableConfiguration.reload(mapperInterface);
                        // Only interfaces with a configured mapper.xml also get that XML re-read
                        // from the classpath after the interface reload.
                        if (this.predefinedMapperInterface.contains(clazzName)) {
                            String xmlPath = mapperInterface2XmlPath.get(clazzName);
                            //重新加载静态XML mapper Statment到全局配置中
                            reloadableConfiguration.reloadXml(clazzName, new ClassPathResource(xmlPath));
                        }
                        logger.info(clazzName + "重新加载成功！");
                    } catch (Exception | LinkageError x) {
                        logger.error(clazzName + " 重新加载失败！", x);
                    }
                }
                // reset re-arms the key for further events; it returns false once the directory is
                // no longer watchable, and then the loop ends.
                boolean valid = key.reset();
                if (!valid) {
                    break;
                }
            }
        });
    }

    /**
     * 获取文件分隔符
     * @return 正则格式分隔符
     */
    private String getFileSystemSeparator() {
        String separator = FileSystems.getDefault().getSeparator();
        // The separator is used as a regex in replaceAll, so a Windows backslash must be escaped.
        return "\\".equals(separator) ? "\\\\" : separator;
    }

    /**
     * 收集所有已知mapper接口所在的目录，以及静态加载的mapper.xml所在的目录
     * @return 需要监听的目录
     * @throws Exception 读取资源或解析mapper.xml出现异常
     */
    private Set<Path> getWatchDirectory() throws Exception {
        Set<Path> toWatchDirectory = new HashSet<>();
        Collection<Class<?>> knownMapperTypes = this.reloadableConfiguration.knownMapperKeySet();
        if (knownMapperTypes.size() == 0) {
            return toWatchDirectory;
        }
        for (Class<?> clazz : knownMapperTypes) {
            // 添加已知的mapper接口
            this.knownMappers.add(clazz.getName());
            // BiMap.put throws if another interface already holds the same path; that exception
            // ends registration.
            this.mapperInterface2XmlPath.put(clazz.getName(),
                    canonical2Path(clazz.getName(),
                            "\\.") + ".xml");
            URL url = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class");
            // Only classes loaded from plain directories are watched; jar entries have another
            // protocol and cannot be watched.
            if ("file".equals(url.getProtocol())) {
                toWatchDirectory.add(Paths.get(url.toURI()).getParent());
            }
        }

        // 添加所有静态加载的mapper.xml路径
        Resource[] preDefinedResources = mybatisReloadProperties.resolveMapperLocations();
        for (Resource preDefinedResource : preDefinedResources) {
            URI uri = preDefinedResource.getURI();
            if ("file".equals(preDefinedResource.getURL().getProtocol())) {
                // The XML is parsed with validation, the configuration variables and the MyBatis
                // DTD resolver, only to read the mapper namespace.
                XPathParser parser = new XPathParser(preDefinedResource.getInputStream(),
                        true,
                        this.sqlSessionTemplate.getConfiguration().getVariables(),
                        new XMLMapperEntityResolver());
                XNode context = parser.evalNode("/mapper");
                if (context != null) {
                    String namespace = context.getStringAttribute("namespace");
                    if (namespace != null && !namespace.equals("")) {
                        String path = this.mapperInterface2XmlPath.get(namespace);
                        // Namespaces that are not known mapper interfaces are ignored, so only
                        // their own directories are added.
                        if (path != null) {
                            // forcePut replaces the default path with the real location under
                            // classes, and drops any other key that already held that path.
                            this.mapperInterface2XmlPath.forcePut(namespace, uri2Path(uri));
                            this.predefinedMapperInterface.add(namespace);
                            toWatchDirectory.add(Paths.get(uri).getParent());
                        }
                    }
                }
            }
        }
        return toWatchDirectory;
    }

    /**
     * 根据当前平台的URI地址，获取classes路径后面的路径
     * @param uri xml路径
     * @return xml在classes后面的路径
     */
    private String uri2Path(URI uri) {
        String path = uri.getPath();
        // The prefix "target/classes/" is 15 characters long: /app/target/classes/com/foo/A.xml
        // becomes com/foo/A.xml.
        int index = path.indexOf("target/classes/");
        if (index > 0) {
            path = path.substring(index + 15);
        }
        return canonical2Path(path, "/");
    }

    /**
     * 将正则的分隔符根据文件系统替换为对应的分隔符
     * @param canonical 全路径分隔符
     * @param split 正则格式的原分隔符
     * @return 文件系统识别的路径
     */
    private String canonical2Path(String canonical, String split) {
        String separator = FileSystems.getDefault().getSeparator();
        // Splits on the given regex and joins with the platform separator, so on Unix "com.foo.A"
        // with "\\." gives com/foo/A.
        return String.join(separator, canonical.split(split));
    }
}
