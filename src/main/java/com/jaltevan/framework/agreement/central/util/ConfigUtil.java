/*
 * Reads typed settings from a Spring Environment kept in a static field, turning its string values
 * into flags, switches and numbers.
 */
package com.jaltevan.framework.agreement.central.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * 读取Spring环境中的配置
 *
 * @Classname ConfigUtil
 */
public class ConfigUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigUtil.class);

    /**
     * Every helper reads through this field, so it has to be assigned before the first call.
     */
    public static Environment environment;

    public static boolean getFlag(String key) {
        // Only "true" in any letter case gives true; a missing key reads as the empty string and
        // gives false, and getSwitch does the same with "on".
        return "true".equalsIgnoreCase(getString(key));
    }

    public static boolean getSwitch(String key) {
        return "on".equalsIgnoreCase(getString(key));
    }

    public static double getDoubleValue(String key) {
        return getNumber(key).doubleValue();
    }

    public static int getIntValue(String key) {
        return getNumber(key).intValue();
    }

    public static String getString(String key) {
        return getStringSafe(key, null);
    }

    private static Number getNumber(String key) {
        try {
            return environment.getProperty(key, Number.class);
        } catch (Exception e) {
            LOGGER.error("获取 number 类型配置[{}]异常", key);
            throw new RuntimeException(e);
        }
    }

    public static String getStringSafe(String key, String defaultValue) {
        // A null default becomes the empty string, so getString returns "" rather than null for a
        // missing key.
        return environment.getProperty(key, defaultValue == null ? "" : defaultValue);
    }

}
