/*
 * A BeanPostProcessor that records the names of beans whose class carries ConfigurationProperties,
 * skipping beans defined in the scope registered with a RefreshAbleScope instance. getBeanNames
 * hands a copy to the rebind listener. isRefreshAbleBean reads the bean factory taken in
 * setApplicationContext. That method also inherits the names already gathered by a single
 * collector in the parent context.
 */
package com.jaltevan.framework.agreement.central.environment;

import com.jaltevan.framework.agreement.central.scope.RefreshAbleScope;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 收集用于刷新的class
 */
public class ConfigurationPropertiesBeanCollector
        implements BeanPostProcessor, ApplicationContextAware {

    /**
     * Holds names only, not instances; a bean seen twice is kept once.
     */
    private Set<String> beanNames = new HashSet<>();

    private ConfigurableListableBeanFactory beanFactory;

    /**
     * Looked up once, on the first bean processed; a scope registered after that is never seen.
     */
    private String refreshAbleScope;

    private boolean refreshAbleScopeInitialized;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // 不是RefreshAbleScope中的bean
        if (!isRefreshAbleBean(beanName)) {
            // findAnnotation also finds the annotation on superclasses, on interfaces and as a
            // meta-annotation, so subclasses of annotated classes are collected too.
            ConfigurationProperties properties = AnnotationUtils.findAnnotation(bean.getClass(),
                    ConfigurationProperties.class);
            // 此类有ConfigurationProperties 注解，添加收集
            if (properties != null) {
                this.beanNames.add(beanName);
            }
        }
        // The bean is returned unchanged; only its name is recorded.
        return bean;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // 获取当前beanFactory
        if (applicationContext.getAutowireCapableBeanFactory() instanceof ConfigurableListableBeanFactory) {
            this.beanFactory = (ConfigurableListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
        }
        // 获取父级beanFactory
        if (applicationContext.getParent() != null
                && applicationContext.getParent().getAutowireCapableBeanFactory() instanceof ConfigurableListableBeanFactory) {
            // 获取父级beanName
            ConfigurableListableBeanFactory listable = (ConfigurableListableBeanFactory) applicationContext
                    .getParent().getAutowireCapableBeanFactory();
            // Names are inherited only when the parent has exactly one collector; with none or
            // several, nothing is inherited.
            String[] names = listable.getBeanNamesForType(ConfigurationPropertiesBeanCollector.class);
            // 如果只有一个 则直接获取bean
            if (names.length == 1) {
                ConfigurationPropertiesBeanCollector parent = (ConfigurationPropertiesBeanCollector) listable
                        .getBean(names[0]);
                // Copies the parent's names as they are now; names the parent collects later are
                // not seen.
                this.beanNames.addAll(parent.beanNames);
            }
        }
    }

    private boolean isRefreshAbleBean(String beanName) {
        // 如果尚未初始化refreshAbleScope
        if (this.refreshAbleScope == null && !this.refreshAbleScopeInitialized) {
            // Set before scanning so the scan runs once even when no RefreshAbleScope is
            // registered.
            this.refreshAbleScopeInitialized = true;
            // 获取已注册的scope名称列表 ，用于获取自定义的scope
            String[] registeredScopeNames = beanFactory.getRegisteredScopeNames();
            for (String registeredScopeName : registeredScopeNames) {
                if (beanFactory.getRegisteredScope(registeredScopeName) instanceof RefreshAbleScope) {
                    // 查询用于控制刷新bean的scope名称
                    this.refreshAbleScope = registeredScopeName;
                    break;
                }
            }
        }
        // Without such a scope no bean counts as refreshable, so every annotated bean is
        // collected.
        if (beanName == null || this.refreshAbleScope == null) {
            return false;
        }
        // Only names with a definition in this factory can match; a name with no definition, such
        // as a directly registered singleton, counts as not refreshable.
        return beanFactory.containsBeanDefinition(beanName) && this.refreshAbleScope
                .equals(beanFactory.getBeanDefinition(beanName).getScope());
    }

    public Set<String> getBeanNames() {
        // A copy, so callers cannot change the collected set.
        return new HashSet<>(this.beanNames);
    }

}
