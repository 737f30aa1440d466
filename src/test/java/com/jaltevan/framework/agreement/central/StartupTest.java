/*
 * Startup tests for the config bootstrap: which files load into the Environment, which paths are
 * published as properties, and when startup must fail. One test checks that, among several config
 * locations, the later one wins no matter what order a HashSet would give them. Another checks
 * ConfigUtil's typed readers against a started context.
 */
package com.jaltevan.framework.agreement.central;

import static com.jaltevan.framework.agreement.central.TestApps.configDir;
import static com.jaltevan.framework.agreement.central.TestApps.start;
import static com.jaltevan.framework.agreement.central.TestApps.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltevan.framework.agreement.central.util.ConfigUtil;
import com.jaltevan.framework.agreement.central.util.SystemConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

class StartupTest {

    @TempDir
    Path dir;

    @Test
    void startupLoadsConfigFilesAndSetsProperties() throws Exception {
        configDir(dir);
        write(dir, "system.properties", "motd=hello");
        write(dir, "db.properties", "db.url=jdbc:h2:mem:x");
        write(dir, "extra.yml", "extra:\n  name: included");
        // TestApps.App declares no beans of its own, so everything checked here comes from the
        // bootstrap alone.
        try (ConfigurableApplicationContext context = start(TestApps.App.class, dir)) {
            Environment env = context.getEnvironment();
            assertEquals("hello", env.getProperty("motd"));
            assertEquals("jdbc:h2:mem:x", env.getProperty("db.url"));
            assertEquals("included", env.getProperty("extra.name"));
            String logback = dir.resolve("logback-spring.xml").toString();
            // Each known file's full path is published, both as an Environment property and as a
            // system property keyed by file name.
            assertEquals(logback, env.getProperty("logback.path"));
            assertEquals(dir.toString(), env.getProperty("system.config.file.base.dir"));
            // The Spring config location is expected to be the config subfolder of the folder,
            // with a trailing slash.
            assertEquals(dir + "/config/", env.getProperty("spring.config.location"));
            assertEquals(dir + "/system.properties", System.getProperty("system.properties"));
            assertEquals(dir + "/db.properties", System.getProperty("db.properties"));
            assertEquals("central-test", System.getProperty("spring.application.name"));
            assertEquals(logback, System.getProperty("logback-spring.xml"));
            // app.yml names no refresh file, so SystemConfig reads the default system.properties
            assertEquals("hello", SystemConfig.getInstance().getString("motd"));
        }
    }

    @Test
    void startupEndsOnMissingLogbackBadIncludeNameOrMissingAppYml() throws Exception {
        // configDir is not called yet, so logback-spring.xml is absent; the failure's message is
        // on the cause, not on the wrapper.
        write(dir, "system.properties", "motd=hello");
        RuntimeException noLogback = assertThrows(RuntimeException.class, () -> start(TestApps.App.class, dir));
        assertEquals("cannot found logback-spring.xml", noLogback.getCause().getMessage());

        configDir(dir);
        // An include name holding a path separator is rejected.
        RuntimeException badInclude = assertThrows(RuntimeException.class,
                () -> start(TestApps.App.class, dir, "--config.include-file-names=sub/extra.yml"));
        assertTrue(badInclude.getMessage().startsWith("include file names error"));

        // Swaps only app.yml for a resource that does not exist, to simulate its absence from the
        // classpath without touching the real file.
        SpringApplication noAppYml = new SpringApplication(new DefaultResourceLoader() {
            @Override
            public Resource getResource(String location) {
                return location.endsWith("app.yml") ? new ClassPathResource("absent.yml") : super.getResource(location);
            }
        }, TestApps.App.class);
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> noAppYml.run("--config.path.linux=" + dir + "/"));
        assertEquals("app.yml does not exists under classpath", missing.getMessage());
    }

    @Test
    void laterLocationWinsWhateverTheHashOrder() throws Exception {
        String first = null;
        String second = null;
        // Tries index after index until the HashSet of the pair iterates b<i> first; e.g. if i = 0
        // gives a0 first, i = 1 is tried next. The loop ends only once some i gives that order.
        for (int i = 0; first == null; i++) {
            String candidate = dir + "/b" + i + "/";
            // a HashSet of the two would load the second location first
            if (new HashSet<>(Arrays.asList(dir + "/a" + i + "/", candidate)).iterator().next().equals(candidate)) {
                first = dir + "/a" + i + "/";
                second = candidate;
            }
        }
        // logback-spring.xml is written only into the first location, which is enough for startup.
        configDir(Paths.get(first));
        write(Paths.get(first), "system.properties", "motd=first");
        write(Paths.get(second), "system.properties", "motd=second");
        // The two folders are passed comma-separated in list order, and the second one's motd must
        // win.
        try (ConfigurableApplicationContext context = new SpringApplication(TestApps.App.class)
                .run("--config.path.linux=" + first + "," + second)) {
            assertEquals("second", context.getEnvironment().getProperty("motd"));
            assertEquals(second + "system.properties", System.getProperty("system.properties"));
        }
    }

    @Test
    void configUtilReadsTheStartedEnvironment() throws Exception {
        configDir(dir);
        write(dir, "system.properties", "motd=hello\nflag=TRUE\nswitch=on\ncount=42\nratio=0.25");
        try (ConfigurableApplicationContext context = start(TestApps.App.class, dir)) {
            assertEquals("hello", ConfigUtil.getString("motd"));
            // A missing key reads as the empty string, not null.
            assertEquals("", ConfigUtil.getString("missing"));
            assertEquals("hello", ConfigUtil.getStringSafe("motd", "other"));
            assertEquals("other", ConfigUtil.getStringSafe("missing", "other"));
            assertTrue(ConfigUtil.getFlag("flag"));
            assertTrue(ConfigUtil.getSwitch("switch"));
            // getFlag accepts "TRUE" but not "on", while getSwitch accepts "on".
            assertFalse(ConfigUtil.getFlag("switch"));
            assertEquals(42, ConfigUtil.getIntValue("count"));
            assertEquals(0.25, ConfigUtil.getDoubleValue("ratio"));
        }
    }
}
