/*
 * Integration tests that start a refreshable application on a temporary config folder, rewrite
 * files in it and poll until the change shows. The first test follows one changed
 * system.properties into the Environment, a @RefreshAble bean, @ConfigurationProperties and an
 * AfterConfRefreshEvent listener, then checks that no new non-daemon thread outlives the context.
 * The second test checks that only listed refresh files are reloaded, except those named
 * db.properties or application.yml, while included files stay loaded but fixed.
 */
package com.jaltevan.framework.agreement.central;

import static com.jaltevan.framework.agreement.central.TestApps.await;
import static com.jaltevan.framework.agreement.central.TestApps.configDir;
import static com.jaltevan.framework.agreement.central.TestApps.start;
import static com.jaltevan.framework.agreement.central.TestApps.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltevan.framework.agreement.central.annotation.EnableRefreshAble;
import com.jaltevan.framework.agreement.central.listener.event.AfterConfRefreshEvent;
import com.jaltevan.framework.agreement.central.scope.RefreshAble;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

class RefreshTest {

    /**
     * Shared across every Greeting ever built; each instance takes the next number, so a rebuilt
     * bean shows up as a changed id.
     */
    static final AtomicInteger INSTANCES = new AtomicInteger();

    /**
     * Written by the refresh listener and polled from the test thread through await, so volatile
     * makes the write visible there.
     */
    static volatile String seenAfterRefresh;

    static class Greeting {
        final int id = INSTANCES.incrementAndGet();

        @Value("${app.motd}")
        String motd;

        int id() {
            return id;
        }

        String motd() {
            return motd;
        }
    }

    @ConfigurationProperties("app")
    static class Props {
        private String motd;

        public String getMotd() {
            return motd;
        }

        public void setMotd(String motd) {
            this.motd = motd;
        }
    }

    @Configuration
    @EnableRefreshAble
    @EnableConfigurationProperties(Props.class)
    static class App {
        @Bean
        @RefreshAble
        Greeting greeting() {
            return new Greeting();
        }

        @Bean
        ApplicationListener<AfterConfRefreshEvent> afterRefresh(Greeting greeting, Props props) {
            // Joins both sources, so "second/second" appears only after the bean and the bound
            // properties both hold the new value; "second/first" would keep the wait going.
            return event -> seenAfterRefresh = greeting.motd() + "/" + props.getMotd();
        }
    }

    @TempDir
    Path dir;

    @Test
    void changedRefreshFileReachesEnvironmentAndBeans() throws Exception {
        configDir(dir);
        write(dir, "system.properties", "app.motd=first");
        // Snapshot taken before start, so any non-daemon thread left after close must have come
        // from the context.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        try (ConfigurableApplicationContext context = start(App.class, dir)) {
            Greeting greeting = context.getBean(Greeting.class);
            Props props = context.getBean(Props.class);
            int before = greeting.id();
            assertEquals("first", greeting.motd());

            write(dir, "system.properties", "app.motd=second");
            // Polls, for up to 20 s, the listener's output rather than sleeping for a fixed time.
            await(() -> "second/second".equals(seenAfterRefresh));
            assertEquals("second", context.getEnvironment().getProperty("app.motd"));
            assertEquals("second", greeting.motd());
            // The reference taken before the refresh now reports a different id, so calls through
            // it reach a newly created Greeting.
            assertNotEquals(before, greeting.id());
            assertEquals("second", props.getMotd());
        }
        // the file monitor's thread ends with the context
        assertTrue(Thread.getAllStackTraces().keySet().stream().allMatch(t -> t.isDaemon() || threadsBefore.contains(t)));
    }

    @Test
    void onlyListedRefreshFilesOutsideDbAndApplicationReload() throws Exception {
        configDir(dir);
        write(dir, "system.properties", "app.motd=first");
        write(dir, "rules.v1.yml", "rules:\n  limit: 3");
        write(dir, "db.properties", "db.pool=3");
        write(dir, "application.yml", "boot:\n  value: 3");
        write(dir, "other.properties", "other.value=3");
        // Four files are listed as refreshable; other.properties is only included, so it loads at
        // startup but is not expected to follow changes.
        try (ConfigurableApplicationContext context = start(App.class, dir,
                "--config.enable-refresh-file-name=system.properties,rules.v1.yml,db.properties,application.yml",
                "--config.include-file-names=other.properties")) {
            Environment env = context.getEnvironment();
            assertEquals("3", env.getProperty("other.value"));
            assertEquals("3", env.getProperty("boot.value"));
            write(dir, "rules.v1.yml", "rules:\n  limit: 17");
            write(dir, "db.properties", "db.pool=17");
            write(dir, "application.yml", "boot:\n  value: 17");
            write(dir, "other.properties", "other.value=17");
            // system.properties sorts after the others, so once it is reloaded they have been seen
            write(dir, "system.properties", "app.motd=second");
            await(() -> "second".equals(env.getProperty("app.motd")));
            // The nested YAML key is read flattened as rules.limit, and the rules.v1.yml file is
            // reloaded.
            assertEquals("17", env.getProperty("rules.limit"));
            // db.properties and application.yml are listed as refreshable, yet both keep their
            // startup value 3.
            assertEquals("3", env.getProperty("db.pool"));
            assertEquals("3", env.getProperty("boot.value"));
            assertEquals("3", env.getProperty("other.value"));
        }
    }
}
