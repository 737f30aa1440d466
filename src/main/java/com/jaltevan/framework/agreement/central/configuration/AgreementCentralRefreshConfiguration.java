/*
 * Registers the two listeners, the bean-name collector and the rebind listener that
 * EnableRefreshAble imports. The collector is handed to the rebind listener through its
 * constructor, so the listener reads the same names the collector gathers while Spring
 * post-processes beans.
 */
package com.jaltevan.framework.agreement.central.configuration;

import com.jaltevan.framework.agreement.central.environment.ConfigurationPropertiesBeanCollector;
import com.jaltevan.framework.agreement.central.listener.ConfigurationPropertiesRebindListener;
import com.jaltevan.framework.agreement.central.listener.RefreshAbleListener;
import com.jaltevan.framework.agreement.central.listener.SeparateListener;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AgreementCentralRefreshConfiguration {

    @Bean
    public SeparateListener separateListener() {
        return new SeparateListener();
    }

    @Bean
    public RefreshAbleListener refreshAbleListener() {
        return new RefreshAbleListener();
    }

    /**
     * 收集用于刷新的class
     */
    @Bean
    public ConfigurationPropertiesBeanCollector getConfigurationPropertiesBeanCollector() {
        return new ConfigurationPropertiesBeanCollector();
    }

    /**
     * 基于收集到的bean 进行重新绑定
     */
    @Bean
    public ConfigurationPropertiesRebindListener getConfigurationPropertiesRebindListener(
            ConfigurationPropertiesBeanCollector configurationPropertiesBeanCollector) {
        return new ConfigurationPropertiesRebindListener(configurationPropertiesBeanCollector);
    }
}
