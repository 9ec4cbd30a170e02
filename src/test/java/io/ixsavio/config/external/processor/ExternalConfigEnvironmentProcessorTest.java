/*
 * Starts the Spring application once per test and checks that entries given as command-line
 * arguments build the right loader and store it in the static configLoader field of the target
 * class. A stub Nacos server is started once and seeded; each test clears both targets, runs with
 * shortened arguments and then inspects the fields.
 */
package io.ixsavio.config.external.processor;

import com.alibaba.cloud.nacos.NacosConfigProperties;
import com.alibaba.nacos.api.NacosFactory;

import io.ixsavio.config.core.loader.IExternalConfigLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.Environment;
import stubs.NacosServer;

import static org.assertj.core.api.Assertions.assertThat;

class ExternalConfigEnvironmentProcessorTest {

    private static String nacos;

    static IExternalConfigLoader configLoader;

    static class Other {
        static IExternalConfigLoader configLoader;
    }

    /**
     * A loader used through configLoaderClass: it is its own Properties, filled with the entry's
     * map. It has both the map-only constructor and the one taking a map, NacosConfigProperties
     * and Environment, so one class serves both file and nacos entries.
     */
    public static class MapLoader extends Properties implements IExternalConfigLoader {
        public MapLoader(Map<String, String> properties) {
            putAll(properties);
        }

        public MapLoader(Map<String, String> properties, NacosConfigProperties nacos, Environment environment) {
            this(properties);
        }

        @Override
        public Properties getProperties() {
            return this;
        }
    }

    @BeforeAll
    static void startNacos() throws Exception {
        nacos = "--spring.cloud.nacos.config.server-addr=127.0.0.1:" + NacosServer.start(0).getAddress().getPort();
        NacosFactory.createConfigService(nacos.split("=")[1]).publishConfig("app.properties", "DEFAULT_GROUP", "a=1\nb=2");
    }

    @BeforeEach
    void clearTargets() {
        // The targets are static and outlive each run, so a stale loader from an earlier test
        // could hide a failure.
        configLoader = null;
        Other.configLoader = null;
    }

    /** Runs the application; an argument starting with [N] is a key of kylin.external.config.infos[N]. */
    private static void run(String... args) {
        for (int i = 0; i < args.length; i++) {
            // For example, [0].target=T becomes --kylin.external.config.infos[0].target= followed
            // by this test class's name; arguments that do not start with [ keep their own prefix.
            args[i] = args[i].replaceFirst("^\\[", "--kylin.external.config.infos[")
                    .replace("=T", "=" + ExternalConfigEnvironmentProcessorTest.class.getName())
                    .replace("=O", "=" + Other.class.getName());
        }
        new SpringApplication(ExternalConfigEnvironmentProcessorTest.class).run(args).close();
    }

    @Test
    void startsWithNothingBound() {
        run();
        assertThat(configLoader).isNull();
    }

    @Test
    void fileEntryLoadsItsPath(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("app.properties"), "a=1\nb=2\n".getBytes());
        run("[0].type=file", "[0].target=T", "[0].properties.path=" + file,
                "[1].type=file", "[1].target=O", "[1].properties.path=" + file, "[1].properties.activateConfig=false");
        assertThat(configLoader.getProperties()).isEqualTo(Map.of("a", "1", "b", "2"));
        // Entry 1 turns activation off, so its loader is still stored but holds nothing.
        assertThat(Other.configLoader.getProperties()).isEmpty();
    }

    @Test
    void nacosEntryLoadsItsDataId() {
        run(nacos, "[0].type=nacos", "[0].target=T", "[0].properties.dataId=app.properties",
                "[1].type=nacos", "[1].target=O", "[1].properties.dataId=never.properties");
        assertThat(configLoader.getProperties()).isEqualTo(Map.of("a", "1", "b", "2"));
        assertThat(Other.configLoader).isNull();
    }

    @Test
    void configLoaderClassGetsTheEntryProperties() {
        String loader = "].configLoaderClass=" + MapLoader.class.getName();
        run(nacos, "[0].type=file", "[0].target=T", "[0" + loader, "[0].properties.path=p",
                "[1].type=nacos", "[1].target=O", "[1" + loader);
        // Neither entry sets activateConfig, yet both maps hold it as true, so it is added by
        // default before the loader is built.
        assertThat(configLoader.getProperties()).isEqualTo(Map.of("path", "p", "activateConfig", "true"));
        assertThat(Other.configLoader.getProperties()).isEqualTo(Map.of("activateConfig", "true"));
    }

    @Test
    void badEntriesAreSkipped() {
        run("[0].type=zookeeper", "[0].target=T", "[1].type=file", "[1].configLoaderClass=Missing",
                "[2].type=file", "[2].target=O", "[2].properties.activateConfig=false");
        // Entry 0 has an unknown type, and entry 1 names no loadable class and no target; neither
        // stops entry 2, whose inactive file loader still reaches Other.
        assertThat(configLoader).isNull();
        assertThat(Other.configLoader).isNotNull();
    }
}
