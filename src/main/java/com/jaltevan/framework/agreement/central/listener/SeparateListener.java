/*
 * Starts file watching once the application is ready and reloads changed configuration files into
 * the Spring environment. On ApplicationReadyEvent it builds a FileConfigChangeListener over the
 * configured base directories with a RefreshAbleConfFileFilter and starts it, and that watcher
 * publishes a ConfigChangeEvent for each modified file. On ConfigChangeEvent, once started is
 * true, it checks the file name, loads the file's property sources and replaces or inserts each
 * one in the environment. It then publishes ConfRefreshEvent followed by AfterConfRefreshEvent
 * with the context as source, so the environment already holds the new values when those events
 * are published.
 */
package com.jaltevan.framework.agreement.central.listener;

import com.jaltevan.framework.agreement.central.environment.PropertiesLoadHelper;
import com.jaltevan.framework.agreement.central.environment.SeparateConst;
import com.jaltevan.framework.agreement.central.listener.event.AfterConfRefreshEvent;
import com.jaltevan.framework.agreement.central.listener.event.ConfRefreshEvent;
import com.jaltevan.framework.agreement.central.listener.event.ConfigChangeEvent;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.util.StringUtils;

public class SeparateListener implements SmartApplicationListener, ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(SeparateListener.class);

	/**
	 * Set once the ready event has been handled, and any change event arriving before that is
	 * ignored.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * Looked up from the context in setApplicationContext and cast to ConfigurableEnvironment when
	 * property sources are changed.
	 */
	private Environment environment;

	private ConfigurableApplicationContext applicationContext;

	@Override
	public boolean supportsEventType(Class<? extends ApplicationEvent> aClass) {
		// Classes are compared exactly, so subclasses of either event type are not delivered here.
		return aClass == ConfigChangeEvent.class || aClass == ApplicationReadyEvent.class;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// The cast is required because FileConfigChangeListener registers its close listener
		// through addApplicationListener.
		this.applicationContext = (ConfigurableApplicationContext) applicationContext;
		this.environment = applicationContext.getBean(Environment.class);
	}

	@Override
	public void onApplicationEvent(ApplicationEvent applicationEvent) {
		if (applicationEvent instanceof ApplicationReadyEvent) {
			FileConfigChangeListener fileConfigChangeListener = new FileConfigChangeListener(environment.getProperty(SeparateConst.SYSTEM_CONFIG_FILE_BASE_DIR),
					new RefreshAbleConfFileFilter(environment.getProperty(SeparateConst.REFRESH_ABLE_FILE_CONFIG_KEY, SeparateConst.REFRESH_ABLE_DEFAULT_FILE)), this.refreshIntervalSeconds(), this.applicationContext);
			try {
				fileConfigChangeListener.start();
			}
			catch (Exception e) {
				log.error("FileConfigChangeListener start error:", e);
			}
			// started is set even when the watcher failed to start.
			started.compareAndSet(false, true);
			log.info("++++++++ Spring started +++++++++++");
		}

		if (started.get() && applicationEvent instanceof ConfigChangeEvent) {
			// 重新加载环境属性
			try {
				// The source is the File that FileConfigChangeListener passed to
				// ConfigChangeEvent.
				File file = (File) applicationEvent.getSource();
				if (this.isValidFileNameForRefresh(file.getName())) {
					List<PropertySource<?>> propertySources = PropertiesLoadHelper.INSTANCE.loadProperties(file);
					ConfigurableEnvironment env = (ConfigurableEnvironment) this.environment;
					MutablePropertySources mutablePropertySources = env.getPropertySources();
					for (PropertySource<?> propertySource : propertySources) {
						String name = propertySource.getName();
						// A source already present under the same name is replaced in place and
						// keeps its precedence. A new source is added just ahead of the
						// SYS_AND_LOG source, and addBefore throws if no source of that name
						// exists, which the catch below logs.
						if (mutablePropertySources.contains(name)) {
							mutablePropertySources.replace(propertySource.getName(), propertySource);
						}
						else {
							mutablePropertySources.addBefore(SeparateConst.SYS_AND_LOG, propertySource);
						}
					}
					// 同步修改context
					 this.applicationContext.publishEvent(new ConfRefreshEvent(this.applicationContext));
					 this.applicationContext.publishEvent(new AfterConfRefreshEvent(this.applicationContext));
				}
			}
			catch (Exception e) {
				log.error("重新加载配置文件失败:", e);
			}
		}

	}

	@Override
	public int getOrder() {
		// Highest precedence places this listener ahead of other ordered listeners for the same
		// event.
		return Ordered.HIGHEST_PRECEDENCE;
	}

	/**
	 * Reads the interval in seconds and falls back to 5 when the property is missing or not a
	 * number, so "10" gives 10 and "ten" gives 5.
	 */
	private long refreshIntervalSeconds() {
		long seconds = 5L;
		String property = environment.getProperty(SeparateConst.CONFIG_FILES_REFRESH_INTERVAL, "5");
		try {
			seconds = Long.parseLong(property);
		}
		catch (Exception e) {
			seconds = 5L;
		}
		return seconds;
	}

	private boolean isValidFileNameForRefresh(String fileName) {
		// A name with no dot has no extension and is rejected.
		if (!fileName.contains(SeparateConst.DOT)) {
			return false;
		}
		// The extension starts at the last dot. For example, "system.properties" gives
		// ".properties", and "a.b.yml" gives ".yml".
		String expression = fileName.substring(fileName.lastIndexOf(SeparateConst.DOT));
		// The extension, including its dot, must pass SeparateConst.expression.
		if (!SeparateConst.expression(expression)) {
			return false;
		}
		// The base name is everything before the last dot, so "a.b.yml" gives "a.b", and names
		// beginning with APPLICATION_PREFIX are rejected.
		String name = fileName.substring(0, fileName.lastIndexOf(SeparateConst.DOT));
		if (name.startsWith(SeparateConst.APPLICATION_PREFIX)) {
			return false;
		}
		return true;
	}

	/**
	 * 判断文件名
	 */
	private static class RefreshAbleConfFileFilter implements FileFilter {

		/**
		 * Built from DB_CONFIG_FILE_NAME plus DOT, and any file name starting with it is refused
		 * even when it is listed.
		 */
		private String dbFilePrefix;

		/**
		 * Exact file names allowed to trigger a refresh, trimmed, with zero-length entries
		 * skipped.
		 */
		private Set<String> enableRefreshFileName = new HashSet<>();

		public RefreshAbleConfFileFilter(String enableRefreshFileNames) {
			// For example, "a.properties,, b.yml" yields "a.properties" and "b.yml", because the
			// empty entry is skipped and " b.yml" is trimmed.
			Set<String> fileNames = StringUtils.commaDelimitedListToSet(enableRefreshFileNames);
			for (String fileName : fileNames) {
				if (StringUtils.isEmpty(fileName)) {
					continue;
				}
				enableRefreshFileName.add(fileName.trim());
			}
			dbFilePrefix = SeparateConst.DB_CONFIG_FILE_NAME + SeparateConst.DOT;
		}

		@Override
		public boolean accept(File file) {
			String name = file.getName();
			// Only the last path component is compared, case-sensitively and against whole names.
			return enableRefreshFileName.contains(name) && !name.startsWith(dbFilePrefix);
		}
	}

}
