/*
 * Checks that ReloadAssist.initBasePackages merges the base packages of all scanners into one
 * comma-separated string that holds no duplicates.
 */
package xyz.alvebex;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mybatis.spring.mapper.MapperScannerConfigurer;

class ReloadAssistTest {

    private static MapperScannerConfigurer scanner(String basePackage) {
        MapperScannerConfigurer configurer = new MapperScannerConfigurer();
        configurer.setBasePackage(basePackage);
        return configurer;
    }

    @Test
    void mergesBasePackagesOfAllScanners() {
        // Entries are split on commas, semicolons, spaces and tabs; null and empty entries add
        // nothing; a.b and c.d each appear twice but must come out once.
        List<MapperScannerConfigurer> configurers = List.of(scanner("a.b, c.d;a.b"), scanner(null),
                scanner(""), scanner("e.f\tc.d"));

        String basePackages = ReloadAssist.initBasePackages(configurers);

        assertThat(Arrays.asList(basePackages.split(","))).containsExactlyInAnyOrder("a.b", "c.d", "e.f");
    }
}
