/*
 * Gathers the base packages of all MapperScannerConfigurer beans into one comma-separated string.
 */
package xyz.alvebex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mybatis.spring.mapper.MapperScannerConfigurer;

import xyz.alvebex.util.MapperScannerUtils;

public class ReloadAssist {

    /**
     * 通过mybatisScannerConfigurers 获取所有basePackage，并用,连接起来
     */
    public static String initBasePackages(List<MapperScannerConfigurer> mapperScannerConfigurers) {
        Set<String> packageSet = new HashSet<>(mapperScannerConfigurers.size());
        try {
            // The set drops packages that several scanners share.
            packageSet.addAll(MapperScannerUtils.getBasePackages(mapperScannerConfigurers));
        } catch (NoSuchFieldException e) {
            // Reflection failures are rethrown unchecked, so startup fails without a checked
            // exception.
            throw new RuntimeException("basePackage field cannot find in MapperScannerConfigurer!");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("basePackage field cannot accessed in MapperScannerConfigurer!");
        }
        // The set's iteration order is unspecified, so the package order in the string can vary.
        return String.join(",", packageSet);
    }
}
