/*
 * Helpers shared by the integration tests: they write files into a folder, make it usable as a
 * config folder, start an application pointed at it and poll for an asynchronous result. The tests
 * call configDir before start, except when they are testing a missing logback file.
 */
package com.jaltevan.framework.agreement.central;

import com.jaltevan.framework.agreement.central.annotation.EnableRefreshAble;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * Writes config files and starts an application on them, as a user's main method would.
 */
final class TestApps {

    private TestApps() {
    }

    @Configuration
    @EnableRefreshAble
    static class App {
    }

    static void write(Path dir, String name, String content) throws IOException {
        // Creates the folder first, so writes into a location that does not exist yet, such as a
        // fresh b<i> folder, succeed.
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A config folder holding logback-spring.xml, which startup requires. */
    static Path configDir(Path dir) throws IOException {
        write(dir, "logback-spring.xml", "<configuration/>");
        return dir;
    }

    static ConfigurableApplicationContext start(Class<?> app, Path dir, String... args) {
        String[] all = new String[args.length + 1];
        // The location always goes first and ends in "/"; file paths are then built as folder plus
        // name, e.g. dir + "/system.properties".
        all[0] = "--config.path.linux=" + dir + "/";
        System.arraycopy(args, 0, all, 1, args.length);
        return new SpringApplication(app).run(all);
    }

    /**
     * Checks every 100 ms and throws AssertionError after 20 s, so a refresh that never happens
     * fails the test instead of hanging it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 20 s");
            }
            Thread.sleep(100);
        }
    }
}
