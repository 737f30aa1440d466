/*
 * Re-initializes, on a configuration refresh, each bean whose name
 * ConfigurationPropertiesBeanCollector reports, so the factory's initialization steps run again on
 * the existing instance. SeparateListener publishes ConfRefreshEvent with the application context
 * as source, and onApplicationEvent acts only when that source equals the context injected through
 * setApplicationContext. It then walks the collected names. Each bean is unwrapped from an AOP
 * proxy, skipped if its class is in the never-refresh list, and otherwise destroyed and
 * initialized again by the autowire-capable bean factory. A failure on one bean is logged and the
 * loop moves on to the next name.
 */
package com.jaltevan.framework.agreement.central.listener;

import com.jaltevan.framework.agreement.central.environment.ConfigurationPropertiesBeanCollector;
import com.jaltevan.framework.agreement.central.listener.event.ConfRefreshEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;

public class ConfigurationPropertiesRebindListener
		implements ApplicationContextAware, ApplicationListener<ConfRefreshEvent> {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationPropertiesRebindListener.class);
	private ApplicationContext applicationContext;

	/**
	 * Matched against the exact runtime class name of the unwrapped bean, so subclasses of a
	 * listed class are still refreshed.
	 */
	private static final String[] NEVER_REFRESH_CLASS_NAMES = new String[] { "com.zaxxer.hikari.HikariDataSource" };

	private ConfigurationPropertiesBeanCollector configurationPropertiesBeanCollector;

	public ConfigurationPropertiesRebindListener(
			ConfigurationPropertiesBeanCollector configurationPropertiesBeanCollector) {
		this.configurationPropertiesBeanCollector = configurationPropertiesBeanCollector;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public void onApplicationEvent(ConfRefreshEvent confRefreshEvent) {
		// Events whose source is any other object are ignored.
		if (this.applicationContext.equals(confRefreshEvent.getSource())) {
			rebind();
		}
	}

	private void rebind() {
		Set<String> beanNames = configurationPropertiesBeanCollector.getBeanNames();
		for (String name : beanNames) {
			rebind(name);
		}
	}

	private void rebind(String beanName) {
		if (this.configurationPropertiesBeanCollector.getBeanNames().contains(beanName) && this.applicationContext != null) {
			try {
				Object bean = this.applicationContext.getBean(beanName);
				// Proxies are unwrapped so that the class-name check and the destroy and
				// initialize calls act on the target instance rather than on the proxy.
				if (AopUtils.isAopProxy(bean)) {
					bean = getTargetObject(bean);
				}
				if (bean != null) {
					if (!this.getNeverRefreshAbleClassNames().contains(bean.getClass().getName())) {
						// Destruction callbacks run first. Then initializeBean applies aware
						// callbacks, bean post-processors and init methods again to the same
						// instance under its bean name, and the instance in the context is not
						// replaced.
						this.applicationContext.getAutowireCapableBeanFactory().destroyBean(bean);
						this.applicationContext.getAutowireCapableBeanFactory().initializeBean(bean, beanName);
					}
				}
			}
			catch (Exception e) {
				// Catching here keeps one failing bean from stopping the rebind of the remaining
				// names.
				log.error("Cannot rebind {}", beanName, e);
			}

		}
	}

	private Object getTargetObject(Object candidate) {
		try {
			// Only one level of proxy is unwrapped, and a proxy that is not Advised is returned
			// unchanged. An error from the target source becomes an IllegalStateException, which
			// rebind(String) catches and logs.
			if (AopUtils.isAopProxy(candidate) && (candidate instanceof Advised)) {
				return ((Advised) candidate).getTargetSource().getTarget();
			}
			return candidate;
		}
		catch (Exception ex) {
			throw new IllegalStateException("Failed to unwrap proxied object", ex);
		}
	}

	private Set<String> getNeverRefreshAbleClassNames() {
		return new HashSet<>(Arrays.asList(NEVER_REFRESH_CLASS_NAMES));
	}

}
