/*
 * Loads properties files named through JVM system properties into a process-wide singleton and
 * serves their values through typed getters. The constructor loads each file once when the class
 * initializes. initSystemProperties keeps a per-path copy of each file and merges its values into
 * one flat map that the getters read. On a call with init false it compares the new contents with
 * that path's cached copy and merges them only when some value differs.
 */
package com.jaltevan.framework.agreement.central.util;

import com.jaltevan.framework.agreement.central.environment.PropertiesLoadHelper;
import com.jaltevan.framework.agreement.central.environment.SeparateConst;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertySource;

/**
 * @ClassName SystemConfig
 */
public class SystemConfig {
    /**
     * Static fields initialize in textual order, so this logger exists before the instance below
     * is built and can record load failures from the constructor.
     */
    private static Logger log = LoggerFactory.getLogger(SystemConfig.class);
    /**
     * 用于缓存system.properties
     */
    private Map<String, Map<String, Object>> mapProperties = new HashMap<>();
    /**
     * When two files share a key, the file merged last wins.
     */
    private Map<String, Object> mapSystemProperties = new ConcurrentHashMap<>();

    /**
     * 按系统属性中列出的文件名逐个加载配置文件
     */
    private SystemConfig() {
        // This property holds a comma-separated list of system property names, and each named
        // property holds one file path. Example: "a, b" loads the files given by -Da and -Db.
        // When it is not set, system.properties is used, as for the file watcher.
        String fileNames = System.getProperty(SeparateConst.REFRESH_ABLE_FILE_CONFIG_KEY, SeparateConst.REFRESH_ABLE_DEFAULT_FILE);
        for (String fileName : fileNames.split(",")) {
            // A name with no matching system property gives a null path; new File(null) then
            // throws NullPointerException, which initSystemProperties catches and logs, so the
            // remaining files still load.
            String filePath = System.getProperty(fileName.trim());
            initSystemProperties(filePath, true);
        }
    }

    /**
     * 饿汉式单例
     */
    private static SystemConfig instance = new SystemConfig();

    public static SystemConfig getInstance() {
        return instance;
    }

    private static Map<String, Object> getMapSystemProperties() {
        return SystemConfig.getInstance().mapSystemProperties;
    }

    private static Map<String, Map<String, Object>> getMapProperties() {
        return SystemConfig.getInstance().mapProperties;
    }

    /**
     * Copies the merged entries whose key starts with the prefix; an empty prefix matches every
     * key.
     */
    private static Map<String, Object> getPrefixSystemProperties(String prefix) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : SystemConfig.getInstance().mapSystemProperties.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    public synchronized void initSystemProperties(String absolutePath,boolean init) {
        try {
            List<PropertySource<?>> propertySources =
                    PropertiesLoadHelper.INSTANCE.loadProperties(new File(absolutePath));
            // Only the first property source the loader returns is used, and its contents are
            // copied into a new HashMap before caching.
            PropertySource propertySource = propertySources.get(0);
            Map<String, Object> mapNewSystemPropertiesConfig = new HashMap<>((Map) propertySource.getSource());
            boolean propertyChangedFlag = false;
            //首次初始化不进行属性对比，直接加载并缓存
            if (!init) {
                propertyChangedFlag = publishSystemPropertiesChanged(absolutePath, mapNewSystemPropertiesConfig);
            } else {
                mapProperties.put(absolutePath, mapNewSystemPropertiesConfig);
            }
            if (init || propertyChangedFlag) {
                mapSystemProperties.putAll(mapNewSystemPropertiesConfig);
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so callers never see a load failure.
            log.error("加载system.properties文件失败:", e);
        }
    }

    private boolean publishSystemPropertiesChanged(String absolutePath, Map<String, Object> mapNewSystemPropertiesConfig) {
        Map<String, Object> mapSystemPropertiesFileChanged;
        //判断是否已经缓存system.properties
        if (null == mapProperties.get(absolutePath)) {
            mapProperties.put(absolutePath, mapNewSystemPropertiesConfig);
            return false;
        }
        // 新配置成为缓存，与旧缓存对比
        Map<String, Object> mapCache = mapProperties.put(absolutePath, mapNewSystemPropertiesConfig);

        mapSystemPropertiesFileChanged = new HashMap<>();
        //如果填新配置长度大于旧缓存配置长度，则进行遍历新配置，寻找新增配置
        if (mapNewSystemPropertiesConfig.size() > mapCache.size()) {
            mapNewSystemPropertiesConfig.forEach((k, v) -> {
                if (!v.equals(mapCache.get(k))) {
                    mapSystemPropertiesFileChanged.put(k, mapNewSystemPropertiesConfig.get(k));
                }
            });
        } else {//否则遍历旧缓存配置，寻找新配置与之值不同的部分
            mapCache.forEach((k, v) -> {
                if (!v.equals(mapNewSystemPropertiesConfig.get(k))) {
                    mapSystemPropertiesFileChanged.put(k, mapNewSystemPropertiesConfig.get(k));
                }
            });
        }
        if (mapSystemPropertiesFileChanged.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * The stored object is cast directly, so a value of another type throws ClassCastException; a
     * missing key gives null.
     */
    public List getList(String key) {
        Object o = mapSystemProperties.get(key);
        if (!Objects.isNull(o)) {
            return (List) o;
        }
        return null;
    }

    public Map getMap(String key) {
        Object o = mapSystemProperties.get(key);
        if (!Objects.isNull(o)) {
            return (Map) o;
        }
        return null;
    }

    public String getString(String key) {
        // Stored values come back through toString; a missing key gives null.
        return null != mapSystemProperties.get(key) ? mapSystemProperties.get(key).toString() : null;
    }

    public String getString(String key, String defaultValue) {
        String string = this.getString(key);
        if (null == string) {
            return defaultValue;
        }
        return string;
    }

    public int getInt(String key) {
        String value = this.getString(key);
        // A missing key reaches parseInt as null and throws NumberFormatException; parseLong does
        // the same, parseDouble throws NullPointerException, and parseBoolean returns false.
        return Integer.parseInt(value);
    }

    public int getInt(String key, int defaultValue) {
        String value = this.getString(key);
        // The default covers both a missing key and an empty value; a value that does not parse
        // still throws NumberFormatException.
        if (null != value && !"".equals(value)) {
            return Integer.parseInt(value);
        }
        return defaultValue;
    }

    public long getLong(String key) {
        String value = this.getString(key);
        return Long.parseLong(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = this.getString(key);
        if (null != value && !"".equals(value)) {
            return Long.parseLong(value);
        }
        return defaultValue;
    }

    public boolean getBoolean(String key) {
        String value = this.getString(key);
        return Boolean.parseBoolean(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = this.getString(key);
        if (null != value && !"".equals(value)) {
            return Boolean.parseBoolean(value);
        }
        return defaultValue;
    }

    public double getDouble(String key) {
        String value = this.getString(key);
        return Double.parseDouble(value);
    }

    public double getDouble(String key, double defaultValue) {
        String value = this.getString(key);
        if (null != value && !"".equals(value)) {
            return Double.parseDouble(value);
        }
        return defaultValue;
    }

}
