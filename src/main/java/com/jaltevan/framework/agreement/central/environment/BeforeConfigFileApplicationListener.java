/*
 * An environment post-processor that first loads the mandatory classpath app.yml, then decides the
 * config directories: spring.config.location, else an OS-specific path property, else the current
 * directory and the classpath root. It loads the system, db, included and refreshable files from
 * those directories with every registered PropertySourceLoader, appends them to the environment,
 * and publishes absolute paths as system properties and as an extra property source. These include
 * the logback file, the db file, each config file and the directories holding refreshable files.
 * The propertySourceLoaders and resourceLoader fields are set at the start of
 * postProcessEnvironment, and every later lookup depends on them. ConfigUtil.environment is
 * assigned before ConfigUtil.getString is used.
 */
package com.jaltevan.framework.agreement.central.environment;

import com.jaltevan.framework.agreement.central.util.ConfigUtil;
import com.jaltevan.framework.agreement.central.util.EmptyUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.PropertySourceLoader;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

import static com.jaltevan.framework.agreement.central.environment.SeparateConst.*;

/**
 * 在{@link org.springframework.boot.env.ConfigFileApplicationListener}
 * 之前{@link org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent}
 * 调用，设置参数，包括获取的配置文件，日志文件，读取配置文件，等，然后是{@link org.springframework.boot.env.ConfigFileApplicationListener}调用，
 * 加载配置
 */
public class BeforeConfigFileApplicationListener implements EnvironmentPostProcessor, Ordered {

    /**
     * Filled from spring.factories at the start of postProcessEnvironment; each loader supplies
     * its own file extensions in load, and the list order decides which loader's sources come
     * first.
     */
    private List<PropertySourceLoader> propertySourceLoaders;

    /**
     * The application's own loader when it has one, otherwise a default loader on this class's
     * class loader; getResource uses it, so it must be set before any lookup.
     */
    private ResourceLoader resourceLoader;

    /**
     * switchTo is called first in postProcessEnvironment, so the warnings logged there go to this
     * class's logger.
     */
    private final DeferredLog logger = new DeferredLog();

    /**
     * Property used to determine the config file names.
     */
    private static final String SPRING_CONFIG_NAME = "spring.config.name";

    /**
     * Base names without extension; system and db are loaded from every location unless
     * spring.config.name lists them.
     */
    private static final String[] DEFAULT_CONFIG_NAMES = {SYSTEM_CONFIG_FILE_NAME, DB_CONFIG_FILE_NAME};

    /**
     * 默认刷新文件
     */
    private static final String[] DEFAULT_REFRESH_FILE_NAME = {REFRESH_ABLE_DEFAULT_FILE};

    /**
     * 高优先级
     */
    @Override
    public int getOrder() {
        // Smaller values run first, so this runs after processors ordered HIGHEST_PRECEDENCE
        // through +8 and before any with a larger order.
        return Ordered.HIGHEST_PRECEDENCE + 9;
    }

    /**
     * 添加读取文件
     */
    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication springApplication) {
        // 设置PropertySourceLoader
        logger.switchTo(BeforeConfigFileApplicationListener.class);
        // loadFactories returns the loaders sorted by their order, and loadPropertySource walks
        // them in that order.
        this.propertySourceLoaders = SpringFactoriesLoader.loadFactories(PropertySourceLoader.class,
                this.getClass().getClassLoader());
        ResourceLoader resourceLoader = springApplication.getResourceLoader();
        this.resourceLoader = (resourceLoader != null) ? resourceLoader
                : new DefaultResourceLoader(this.getClass().getClassLoader());
        // 加载 classpath 下的 app.yml
        loadAppCenterConfigFile(environment);
        // 如果配置 spring.config.location
        String configPath = environment.getProperty(SPRING_CONFIG_LOCATION);
        // The OS-specific path is read only when spring.config.location is absent; a value found
        // there is also stored as spring.config.location pointing at each path's config
        // subdirectory.
        if (EmptyUtil.isEmpty(configPath)) {
            // 设置 配置文件使用路径
            if (File.separatorChar == FILE_SEPARATOR_CHAR_WINDOWS) {
                configPath = environment.getProperty(CONFIG_PATH_WINDOWS);
            } else if (File.separatorChar == FILE_SEPARATOR_CHAR_LINUX) {
                configPath = environment.getProperty(CONFIG_PATH_LINUX);
            } else {
                // Only backslash and slash separators are handled; any other platform separator
                // stops startup.
                throw new ProCenterException("system property File.separatorChar[" + File.separatorChar + "] not support");
            }

            if (EmptyUtil.isNotEmpty(configPath)) {
                setSpringConfigLocationProperty(environment, configPath);
            }
        }
        String[] configPaths;
        // With no location from either source, the current directory is searched before the
        // classpath root.
        if (EmptyUtil.isEmpty(configPath)) {
            logger.warn("配置文件加载路径【file:./ 或 classpath:/】");
            configPaths = new String[]{"file:./", "classpath:/"};
        } else {
            logger.warn("配置文件加载路径【" + configPath + "】");
            // Placeholders are resolved here for the search below; the string passed to
            // setSpringConfigLocationProperty earlier is the raw one.
            if (configPath.contains("$")) {
                configPath = environment.resolvePlaceholders(configPath);
            }
            // 配置文件路径，多个路径用‘，’分割
            configPaths = StringUtils.trimArrayElements(StringUtils
                    .commaDelimitedListToStringArray(configPath));
        }
        // 获取文件名
        Set<String> fileNames = this.fileNames(environment);
        System.out.println(Arrays.toString(configPaths));
        // Locations keep the order given, so for files that share a name across locations the later
        // location's file wins (addLast replaces a source of the same name); the stable sort by name
        // only orders the different file names.
        try {
            // 获取PropertySource
            List<PropertySource<?>> listPropertySource = loadPropertySource(new LinkedHashSet<>(Arrays.asList(configPaths)), fileNames);
            // 按名称排序
            listPropertySource.sort(Comparator.comparing(PropertySource::getName));
            // 将所有的properties 添加到environment 中
            addPropertySource(environment, listPropertySource);
            // 获取logback绝对路径
            String logbackFilePath = getLogBackPath(configPaths);
            // 需要实现刷新相关的文件绝对路径
            String[] refreshFileParentLocation = refreshFileParentLocation(environment, configPaths);
            // 设置系统与日志属性
            setSystemAndLoggerProFilePath(environment, refreshFileParentLocation, logbackFilePath);
            // 设置共用变量
            ConfigUtil.environment = environment;

            // 日志文件
            String logFilePath = ConfigUtil.getString(File.separatorChar == FILE_SEPARATOR_CHAR_WINDOWS ? CONFIG_LOG_FILE_WINDOWS : CONFIG_LOG_FILE_LINUX);
            // The log file path comes from the Windows or Linux key by the same separator test
            // used for the config path.
            System.setProperty(LOG_FILE_PATH, logFilePath);
            // 项目名称
            String applicationName = ConfigUtil.getString(SPRING_APPLICATION_NAME);
            System.setProperty(SPRING_APPLICATION_NAME, applicationName);
            System.setProperty("project.name", applicationName);

            System.out.println("-------------------------------系统[" + applicationName + "]初始化-------------------------------");
            // 数据库配置文件
            String dbFilePath = getFilePath(configPaths, DB_CONFIG_FILE_NAME + PROPERTIES_EXPRESSION);
            // getFilePath gives the last location holding db.properties, or the last location plus
            // the name when none does, so this property is set even if the file is missing.
            System.setProperty(DB_CONFIG_FILE_NAME + PROPERTIES_EXPRESSION, dbFilePath);
            System.setProperty("datasource.properties", dbFilePath);
            // 日志信息
            System.out.println(" 加载数据库配置文件[" + dbFilePath + "]");
            // 系统配置文件
            for (String fileName : fileNames) {
                // One system property per file name, e.g. key "system.properties" with value
                // "/opt/conf/system.properties", the file that getFilePath finds.
                fileName = fileName + PROPERTIES_EXPRESSION;
                String fileNamePath = getFilePath(configPaths, fileName);
                // db is also in fileNames unless spring.config.name removes it, so the
                // db.properties key set above is set again here with the same value.
                System.setProperty(fileName, fileNamePath);
                System.out.println(" 加载系统配置信息" + fileName + "[" + fileNamePath + "]");
            }
            // logback 配置文件
            System.setProperty("logback.xml", logbackFilePath);
            System.setProperty(LOGBACK_FILE_NAME, logbackFilePath);
            System.out.println(" 加载日志配置文件[" + logbackFilePath + "]");
            System.out.println(" 加载日志文件[" + logFilePath + "]");
        } catch (IOException e) {
            // Any read failure ends startup wrapped in ProCenterException, including the
            // FileNotFoundException from getLogBackPath.
            throw new ProCenterException("加载配置文件异常:", e);
        }
    }

    /**
     * 刷新文件绝对目录地址
     */
    private String[] refreshFileParentLocation(Environment environment, String[] configLocations) throws IOException {
        // The result lists directories, not files: each location holding at least one refreshable
        // file. A HashSet drops duplicates, so the order does not follow the locations. Example:
        // locations file:/opt/a and classpath:/ with system.properties only in /opt/a give
        // [/opt/a].
        String refreshFileNames = environment.getProperty(REFRESH_ABLE_FILE_CONFIG_KEY);
        String[] refreshNameArray;
        if (EmptyUtil.isEmpty(refreshFileNames)) {

            // These names keep their extension and are looked up as given, e.g. system.properties;
            // fileNames cuts the same values down to system for loading.
            refreshNameArray = DEFAULT_REFRESH_FILE_NAME;
        } else {
            // 刷新文件名称
            refreshNameArray = StringUtils.trimArrayElements(StringUtils
                    .commaDelimitedListToStringArray(refreshFileNames));
        }

        List<String> listRefreshFile = new ArrayList<>();
        // 需要刷新的配置绝对路径
        Set<String> needRefreshPath = new HashSet<>();
        for (String configPath : configLocations) {
            configPath = clearPath(configPath);
            // 找到需要刷新的文件，获取绝对路径
            for (String refreshName : refreshNameArray) {
                Resource resource = getResource(configPath + refreshName);
                if (resource != null && resource.exists() && resource.isFile()) {
                    // 刷新文件的绝对父级路径
                    needRefreshPath.add(configPath);
                }
            }
        }
        for (String refreshPath : needRefreshPath) {
            Resource resource = getResource(refreshPath);
            if (resource != null && resource.exists()) {
                // 刷新文件的绝对父级路径
                listRefreshFile.add(resource.getFile().getAbsolutePath());
            }
        }
        return listRefreshFile.toArray(new String[0]);
    }

    /**
     * 获取logback绝对地址
     */
    private String getLogBackPath(String[] configPaths) throws IOException {
        // The first location holding logback-spring.xml wins, unlike getFilePath, where the last
        // one wins.
        for (String path : configPaths) {
            path = clearPath(path);
            Resource resource = getResource(path + LOGBACK_FILE_NAME);
            if (resource != null && resource.exists() && resource.isFile()) {
                return resource.getFile().getAbsolutePath();
            }
        }
        // No logback-spring.xml in any location stops startup through the IOException handler in
        // postProcessEnvironment.
        throw new FileNotFoundException("cannot found logback-spring.xml");
    }

    /**
     * 配置文件绝对地址：与加载一致，同名文件以最后一个含有它的路径为准；都没有时为最后一个路径加文件名
     */
    private String getFilePath(String[] configPaths, String fileName) throws IOException {
        // The default is the last location plus the name, and each later match overwrites it.
        // Example: with the default paths file:./ and classpath:/ and no db.properties anywhere,
        // the result is classpath:/db.properties.
        String filePath = clearPath(configPaths[configPaths.length - 1]) + fileName;
        for (String path : configPaths) {
            Resource resource = getResource(clearPath(path) + fileName);
            if (resource != null && resource.exists() && resource.isFile()) {
                filePath = resource.getFile().getAbsolutePath();
            }
        }
        return filePath;
    }

    /**
     * Sources are grouped by loader in propertySourceLoaders order, then by location as load
     * returns them.
     */
    private List<PropertySource<?>> loadPropertySource(Set<String> locations, Set<String> fileNames) throws IOException {
        List<PropertySource<?>> list = new LinkedList<>();
        // 文件格式（properties，yml）获取文件属性
        for (PropertySourceLoader propertySourceLoader : this.propertySourceLoaders) {
            list.addAll(load(propertySourceLoader, locations, fileNames));
        }
        return list;
    }

    private List<PropertySource<?>> load(PropertySourceLoader propertySourceLoader, Set<String> locations,
                                         Set<String> fileNames) throws IOException {
        // Each base name is paired with every extension of this loader, e.g. names system and db
        // with a loader for properties and xml give four candidates. The HashSet leaves the order
        // within a location unspecified; the caller's sort by name settles it.
        String[] fileExtensions = propertySourceLoader.getFileExtensions();
        // 拼接配置文件名，用于获取properties配置项
        final Set<String> fullNames = new HashSet<>();
        for (String extName : fileExtensions) {
            fullNames.addAll(fullNames(fileNames, extName));
        }
        List<PropertySource<?>> listPropertySourceResult = new LinkedList<>();
        for (String location : locations) {
            //获取文件
            location = clearPath(location);
            for (String fullName : fullNames) {
                Resource resource = getResource(location + fullName);
                if (resource != null && resource.exists() && resource.isFile()) {
                    // The bare file name, without its directory, is passed as the source name;
                    // every source the loader returns is kept.
                    List<PropertySource<?>> listPropertySource = propertySourceLoader.load(fullName, resource);
                    listPropertySourceResult.addAll(listPropertySource);
                }
            }
        }
        return listPropertySourceResult;
    }

    /**
     * A bare path gets the file: prefix, e.g. "/opt/app/x" becomes "file:/opt/app/x". A '*' ends
     * startup; any other exception yields null, which callers treat as a missing file.
     */
    private Resource getResource(String location) {
        try {
            if (location.contains("*")) {
                throw new ProCenterException("location error [" + location + "] not support * ");
            } else {
                if (!location.startsWith(ResourceUtils.CLASSPATH_URL_PREFIX) && !location.startsWith(ResourceUtils.FILE_URL_PREFIX)) {
                    location = ResourceUtils.FILE_URL_PREFIX + location;
                }
                // No existence check is made here; callers test exists() and isFile() themselves.
                return this.resourceLoader.getResource(location);
            }
        } catch (ProCenterException ex) {
            throw ex;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Example: names system and db with ext yml give system.yml and db.yml.
     */
    private Set<String> fullNames(Set<String> fileNames, String ext) {
        Set<String> fullNames = new HashSet<>();
        for (String fileName : fileNames) {
            fullNames.add(fileName + DOT + ext);
        }
        return fullNames;
    }

    private Set<String> fileNames(Environment environment) {
        // Order is the defaults, then the include names, then the refresh names, with duplicates
        // dropped. Names in spring.config.name are removed, e.g. spring.config.name=application,db
        // leaves system and the extras but not db.
        Set<String> result = new LinkedHashSet<>(Arrays.asList(DEFAULT_CONFIG_NAMES));
        // 获取配置需要读取的文件
        result.addAll(fileNames(environment, INCLUDE_FILE_NAME_KEY));
        // 获取配置需要实现刷新的文件
        result.addAll(fileNames(environment, REFRESH_ABLE_FILE_CONFIG_KEY));
        // 移除需要使用的application文件（不加载）
        Set<String> envConfigNames = envConfigNames(environment);
        result.removeAll(envConfigNames);
        return result;
    }

    /**
     * 获取配置文件名称
     *
     * @param environment 当前环境
     * @param key         配置项名称，值为逗号分隔的文件名
     * @return 配置文件名称（不含扩展名）
     */
    private Set<String> fileNames(Environment environment, String key) {
        // A value containing a slash or backslash is rejected. Entries are trimmed, blank entries
        // such as one after a trailing comma are skipped, and each is cut at its last dot, e.g.
        // "a.properties, b.c.yml" gives a and b.c.
        String fileNames = environment.getProperty(key);
        Set<String> result = new LinkedHashSet<>();
        if (EmptyUtil.isEmpty(fileNames)) {
            return result;
        }
        if (fileNames.contains(String.valueOf(FILE_SEPARATOR_CHAR_WINDOWS)) || fileNames.contains(String.valueOf(FILE_SEPARATOR_CHAR_LINUX))) {
            throw new ProCenterException("include file names error [\\ or /] not support!");
        }
        // The raw, untrimmed value is copied into a system property under the same key.
        System.setProperty(key, fileNames);
        String[] names = StringUtils.trimArrayElements(StringUtils.commaDelimitedListToStringArray(fileNames));
        for (String name : names) {
            if (null != name && !"".equals(name.trim())) {
                if (name.contains(DOT)) {
                    name = name.substring(0, name.lastIndexOf(DOT));
                }
                result.add(name);
            }
        }
        return result;
    }

    private Set<String> envConfigNames(Environment environment) {
        // When the key exists but getProperty returns null, the name application is used;
        // otherwise placeholders are resolved before splitting.
        if (environment.containsProperty(SPRING_CONFIG_NAME)) {
            String value = environment.getProperty(SPRING_CONFIG_NAME);
            List<String> list = Arrays.asList(StringUtils.trimArrayElements(StringUtils
                    .commaDelimitedListToStringArray(value != null ? environment.resolvePlaceholders(value)
                            : APPLICATION_PREFIX)));
            return new LinkedHashSet<>(list);
        }
        return new LinkedHashSet<>();
    }

    private void addPropertySource(ConfigurableEnvironment environment,
                                   Collection<PropertySource<?>> propertySources) {
        // addLast gives these sources the lowest precedence of all current sources.
        if (!EmptyUtil.isEmpty(propertySources)) {
            for (PropertySource<?> propertySource : propertySources) {
                environment.getPropertySources().addLast(propertySource);
            }
        }
    }

    /**
     * 统一路径分隔符为 / ，并保证以 / 结尾
     */
    private String clearPath(String path) {
        //路径替换，将路径统一为以/作为分隔符，而不是windows下的\
        if (path.contains(String.valueOf(FILE_SEPARATOR_CHAR_WINDOWS))) {
            // replaceAll takes a regex, so this literal matches a single backslash, e.g. C:\conf
            // becomes C:/conf/ after the next step.
            path = path.replaceAll("\\\\", "/");
        }
        // The path must not be empty; charAt on an empty string throws
        // StringIndexOutOfBoundsException.
        if (path.charAt(path.length() - 1) != FILE_SEPARATOR_CHAR_LINUX) {
            path = path + FILE_SEPARATOR_CHAR_LINUX;
        }
        return path;
    }

    /**
     * 添加参数：logback 配置文件地址，以及配置文件文件夹地址，多个地址用‘，’分割
     */
    private void setSystemAndLoggerProFilePath(ConfigurableEnvironment environment, String[] configDir, String logbackPath) {
        // addAfter requires a source named app.yml to be present already. The new source ranks
        // just below it and above the sources added with addLast. The directories are
        // comma-joined, e.g. /opt/a,/opt/b.
        Properties properties = new Properties();
        properties.setProperty(LOGBACK_PATH, logbackPath);
        // 设置项目
        properties.setProperty(SYSTEM_CONFIG_FILE_BASE_DIR, StringUtils.arrayToCommaDelimitedString(configDir));
        environment.getPropertySources().addAfter(APP_YML, new PropertiesPropertySource(SYS_AND_LOG, properties));
    }

    /**
     * spring.config.location 地址设置，每个路径下的 config 子目录
     *
     * @param configLocation 配置文件加载路径， classpath:/ , file:./ 或 classpath:/，file:./
     */
    private void setSpringConfigLocationProperty(ConfigurableEnvironment environment, String configLocation) {
        // Example: "/opt/a, C:\b" becomes "/opt/a/config/,C:/b/config/".
        String[] configPaths = StringUtils.trimArrayElements(StringUtils
                .commaDelimitedListToStringArray(configLocation));
        StringBuilder locationBuffer = new StringBuilder();
        for (int i = 0; i < configPaths.length; i++) {
            String configPath = configPaths[i];
            configPath = clearPath(configPath);
            if (i > 0) {
                locationBuffer.append(",");
            }
            locationBuffer.append(configPath).append(DEFAULT_CHILD_APPLICATION_PATH).append(FILE_SEPARATOR_CHAR_LINUX);
        }
        Properties properties = new Properties();
        properties.setProperty(SPRING_CONFIG_LOCATION, locationBuffer.toString());
        // addFirst puts this source ahead of every other, so its spring.config.location wins over
        // values from any other source.
        environment.getPropertySources().addFirst(new PropertiesPropertySource(NEW_CONFIG_LOCATION, properties));
    }

    /**
     * 读取 classpath 下的 app.yml，添加到 systemEnvironment 之后
     */
    private void loadAppCenterConfigFile(ConfigurableEnvironment environment) {

        // app.yml is mandatory; a missing file ends startup with IllegalArgumentException.
        Resource resource = getResource("classpath:/" + APP_YML);
        try {
            if (resource == null || !resource.exists()) {
                throw new IllegalArgumentException("app.yml does not exists under classpath");
            }
            PropertySource<?> propertySource = PropertiesLoadHelper.INSTANCE
                    .load(APP_YML, resource).get(0);
            MutablePropertySources mutablePropertySources = environment.getPropertySources();
            // This runs before the location lookup in postProcessEnvironment, so keys such as
            // config.path.linux can come from app.yml. It ranks below environment variables and
            // above sources added later with addLast.
            mutablePropertySources.addAfter(StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME, propertySource);
        } catch (IOException e) {
            throw new IllegalArgumentException("app.yml load error", e);
        }
    }

}
