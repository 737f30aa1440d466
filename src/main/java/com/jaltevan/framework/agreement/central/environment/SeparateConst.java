/*
 * Holds the property keys, file names, extensions and separators used while preparing the
 * environment. The package-private ones are visible only within this package; the public ones can
 * be read by other packages.
 */
package com.jaltevan.framework.agreement.central.environment;

public class SeparateConst {

    /**
     * 日志文件地址
     */
    static final String LOGBACK_PATH = "logback.path";

    /**
     * 系统配置文件目录
     */
    public static final String SYSTEM_CONFIG_FILE_BASE_DIR = "system.config.file.base.dir";

    /**
     * 文件格式
     */
    private static final String YML_EXPRESSION = ".yml";
    private static final String YAML_EXPRESSION = ".yaml";
    /**
     * Also appended to base names to form system property keys, e.g. db gives db.properties.
     */
    static final String PROPERTIES_EXPRESSION = ".properties";

    /**
     * spring 默认配置文件名
     */
    public static final String APPLICATION_PREFIX = "application";
    /**
     * windows 配置文件路径属性
     */
    static final String CONFIG_PATH_WINDOWS = "config.path.windows";
    /**
     * linux 配置文件路径属性
     */
    static final String CONFIG_PATH_LINUX = "config.path.linux";

    /**
     * 默认子的配置文件统一存摆
     */
    static final String DEFAULT_CHILD_APPLICATION_PATH = "config";

    /**
     * windows file.separator
     */
    static final char FILE_SEPARATOR_CHAR_WINDOWS = '\\';
    /**
     * linux file.separator
     */
    static final char FILE_SEPARATOR_CHAR_LINUX = '/';

    /**
     * Searched in each config location in order; the first location holding it supplies the
     * logback path.
     */
    static final String LOGBACK_FILE_NAME = "logback-spring.xml";


    static final String LOG_FILE_PATH = "logfile.path";

    static final String CONFIG_LOG_FILE_LINUX = "config.logfile.linux";

    static final String CONFIG_LOG_FILE_WINDOWS = "config.logfile.windows";

    static final String SPRING_APPLICATION_NAME = "spring.application.name";

    /**
     * Loaded by default from every location, and its absolute path is published as db.properties.
     */
    public static final String DB_CONFIG_FILE_NAME = "db";
    public static final String SYSTEM_CONFIG_FILE_NAME = "system";

    /**
     * include-file
     */
    static final String INCLUDE_FILE_NAME_KEY = "config.include-file-names";

    /**
     * 需要刷新的配置文件名称
     */
    public static final String REFRESH_ABLE_FILE_CONFIG_KEY = "config.enable-refresh-file-name";

    /**
     * Keeps its extension, unlike the default names system and db, because
     * refreshFileParentLocation looks refresh names up exactly as written.
     */
    public static final String REFRESH_ABLE_DEFAULT_FILE = "system.properties";

    public static final String CONFIG_FILES_REFRESH_INTERVAL = "config.file-refresh-interval";

    public static final String SYS_AND_LOG = "sys_and_log";

    /**
     * Name of the first-ranked source that holds the derived spring.config.location.
     */
    static final String NEW_CONFIG_LOCATION = "new_config_location";

    /**
     * Classpath file that must exist; its source is the anchor that the sys_and_log source is
     * added after.
     */
    static final String APP_YML = "app.yml";

    static final String SPRING_CONFIG_LOCATION = "spring.config.location";

    public static final String DOT = ".";

    /**
     * Exact, case-sensitive match including the dot, so .YML or yml return false.
     */
    public static boolean expression(String expression) {
        return YML_EXPRESSION.equals(expression) || YAML_EXPRESSION.equals(expression)
                || PROPERTIES_EXPRESSION.equals(expression);
    }
}
