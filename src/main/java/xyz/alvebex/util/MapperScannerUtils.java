/*
 * Collects the distinct package names from a list of MapperScannerConfigurer beans by reading each
 * one's private basePackage field. Each value is split on Spring's config-location delimiters, so
 * "com.a, com.b;com.a" adds com.a and com.b once each. An empty list yields an empty set, and the
 * set keeps no order.
 */
package xyz.alvebex.util;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

public class MapperScannerUtils {


    public static Set<String> getBasePackages(List<MapperScannerConfigurer> configurers)
            throws NoSuchFieldException, IllegalAccessException {

        Field basePackageField = MapperScannerConfigurer.class.getDeclaredField("basePackage");
        basePackageField.setAccessible(true);

        Set<String> packageSet = new HashSet<>();
        for (MapperScannerConfigurer mapperScannerConfigurer : configurers) {
            String basePackage = (String) basePackageField.get(mapperScannerConfigurer);
            // A null or empty basePackage adds nothing; tokenizing trims each token and drops
            // empty ones.
            if (basePackage != null && basePackage.length() > 0) {
                Collections.addAll(packageSet, StringUtils
                        .tokenizeToStringArray(basePackage,
                                ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS));
            }
        }
        return packageSet;
    }
}
