/*
 * Checks that MybatisClassLoader, given a parent and a list of base packages, defines classes
 * under those packages itself and hands other classes to its parent.
 */
package xyz.alvebex;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import xyz.alvebex.util.MapperScannerUtils;

class MybatisClassLoaderTest {

    @Test
    void definesClassesUnderBasePackagesAnewAndDelegatesOthers() throws Exception {
        ClassLoader parent = getClass().getClassLoader();
        // org.none matches no class, so only xyz.alvebex.util is defined anew.
        MybatisClassLoader loader = new MybatisClassLoader(parent, "org.none; xyz.alvebex.util");

        Class<?> reloaded = loader.loadClass(MapperScannerUtils.class.getName());
        assertThat(reloaded).isNotSameAs(MapperScannerUtils.class);
        assertThat(reloaded.getName()).isEqualTo(MapperScannerUtils.class.getName());
        assertThat(reloaded.getClassLoader()).isSameAs(loader);

        // ReloadAssist lies outside the listed package, so the parent's class comes back.
        assertThat(loader.loadClass(ReloadAssist.class.getName())).isSameAs(ReloadAssist.class);
    }
}
