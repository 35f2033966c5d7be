/*
 * Class loader that defines classes in the configured packages itself, from bytes read on the
 * classpath, and passes every other name to its parent. A new instance therefore defines its own
 * copy of those classes from the current class files.
 */
package xyz.alvebex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

/**
 * 从classpath重新读取basePackages下类的字节码并定义，其余类交给父加载器
 */
public class MybatisClassLoader extends ClassLoader {

    private String[] basePackages;

    private final AntPathMatcher antPathMatcher = new AntPathMatcher();

    public MybatisClassLoader(ClassLoader parent, String basePackage) {
            super(parent);
            // Packages may be separated by commas, semicolons, spaces, tabs or newlines, matching
            // the comma-joined string built by ReloadAssist.
            this.basePackages = StringUtils.tokenizeToStringArray(basePackage,
                    ",; \t\n");
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        for (String basePackage: this.basePackages) {
            if (!basePackage.endsWith("*") && !basePackage.endsWith("**")) {
                // A bare package such as com.foo becomes the pattern com.foo.*; the matcher splits
                // only on '/', so a dotted class name is one segment and '*' also covers
                // subpackages.
                basePackage = basePackage + ".*";
            }
            if (this.antPathMatcher.match(basePackage, name)) {
                // A class can be defined only once per loader, so a second call returns the first.
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                // com.foo.A becomes the resource name com/foo/A.class.
                String clazzName = name.replaceAll("\\.", "/").concat(".class");
                ClassPathResource resource = new ClassPathResource(clazzName);
                ByteArrayOutputStream buffer = null;
                try {
                    InputStream input = resource.getInputStream();
                    buffer = new ByteArrayOutputStream();
                    int data;
                    while ((data = input.read()) != -1) {
                        buffer.write(data);
                    }
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A missing or unreadable class file is reported as ClassNotFoundException for
                    // that name.
                    throw new ClassNotFoundException(name, e);
                }
                byte[] classData = buffer.toByteArray();
                // Matched names never reach the parent, so this loader defines its own copy of the
                // class.
                return defineClass(name, classData, 0, classData.length);
            }
        }
        // Names outside the packages use the normal parent-first lookup.
        return super.loadClass(name);
    }
}
