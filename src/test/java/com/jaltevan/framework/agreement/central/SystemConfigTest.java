/*
 * Starts an application with two refresh files and checks that SystemConfig reads keys from both,
 * applies the given defaults to missing keys, and stays current as system.properties is rewritten
 * several times.
 */
package com.jaltevan.framework.agreement.central;

import static com.jaltevan.framework.agreement.central.TestApps.await;
import static com.jaltevan.framework.agreement.central.TestApps.configDir;
import static com.jaltevan.framework.agreement.central.TestApps.start;
import static com.jaltevan.framework.agreement.central.TestApps.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltevan.framework.agreement.central.util.SystemConfig;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

class SystemConfigTest {

    @TempDir
    Path dir;

    @Test
    void systemConfigFollowsEachChangeOfTheFile() throws Exception {
        configDir(dir);
        write(dir, "system.properties", "motd=first\ncount=3\nenabled=true\nratio=0.5");
        write(dir, "other.properties", "other=3");
        try (ConfigurableApplicationContext context = start(TestApps.App.class, dir,
                "--config.enable-refresh-file-name=system.properties, other.properties")) {
            SystemConfig config = SystemConfig.getInstance();
            assertEquals("first", config.getString("motd"));
            assertEquals("3", config.getString("other"));
            assertEquals(3, config.getInt("count"));
            assertEquals(7, config.getInt("missing", 7));
            assertTrue(config.getBoolean("enabled"));
            // A missing boolean with no default reads false.
            assertFalse(config.getBoolean("missing"));
            assertTrue(config.getBoolean("missing", true));
            assertEquals(0.5, config.getDouble("ratio"));
            assertEquals(1.5, config.getDouble("missing", 1.5));

            // Going back to "second" after "third" checks that every write is picked up, not only
            // the first change.
            for (String motd : new String[]{"second", "third", "second"}) {
                write(dir, "system.properties", "motd=" + motd + "\ncount=3\nenabled=true\nratio=0.5");
                Environment env = context.getEnvironment();
                // Waits on the Environment; the next line then expects SystemConfig to hold the
                // same value by that point.
                await(() -> motd.equals(env.getProperty("motd")));
                assertEquals(motd, config.getString("motd"));
            }
        }
    }
}
