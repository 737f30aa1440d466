/*
 * Demonstrates four ways of reading the same key, example.motd, and logs them side by side once
 * the application is ready and again after each configuration refresh. The @RefreshAble Greeting
 * bean gets the value through @Value, ExampleProperties binds it through the "example" prefix, and
 * ConfigUtil and SystemConfig look it up by key. Comparing the four values in one log line shows
 * which sources picked up a change.
 */
package com.jaltevan.framework.agreement.central.example;

import com.jaltevan.framework.agreement.central.annotation.EnableRefreshAble;
import com.jaltevan.framework.agreement.central.listener.event.AfterConfRefreshEvent;
import com.jaltevan.framework.agreement.central.scope.RefreshAble;
import com.jaltevan.framework.agreement.central.util.ConfigUtil;
import com.jaltevan.framework.agreement.central.util.SystemConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;

/**
 * Prints example.motd at startup and after each refresh of conf/system.properties.
 */
@SpringBootApplication
@EnableRefreshAble
@EnableConfigurationProperties(ExampleApplication.ExampleProperties.class)
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    private static final String KEY = "example.motd";

    /**
     * The Greeting is read through this field on every event rather than cached, so each log line
     * reports what the bean holds at that moment.
     */
    @Autowired
    private Greeting greeting;

    @Autowired
    private ExampleProperties properties;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    @RefreshAble
    public Greeting greeting() {
        return new Greeting();
    }

    /**
     * Runs once after startup and once per AfterConfRefreshEvent; the event's simple class name
     * tells the two kinds of log line apart.
     */
    @EventListener({ApplicationReadyEvent.class, AfterConfRefreshEvent.class})
    public void print(ApplicationEvent event) {
        LOGGER.info("{}: @RefreshAble [{}], @ConfigurationProperties [{}], ConfigUtil [{}], SystemConfig [{}]",
                event.getClass().getSimpleName(), greeting.getMotd(), properties.getMotd(),
                ConfigUtil.getString(KEY), SystemConfig.getInstance().getString(KEY));
    }

    public static class Greeting {

        /**
         * The placeholder has no default, so the key must resolve when the bean is created.
         */
        @Value("${" + KEY + "}")
        private String motd;

        public String getMotd() {
            return motd;
        }
    }

    /**
     * The "example" prefix plus the motd property binds example.motd; binding goes through the
     * setter.
     */
    @ConfigurationProperties("example")
    public static class ExampleProperties {

        private String motd;

        public String getMotd() {
            return motd;
        }

        public void setMotd(String motd) {
            this.motd = motd;
        }
    }
}
