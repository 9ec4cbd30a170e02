/*
 * Reads a properties file named by the path setting into its own Properties, but only when
 * activateConfig is exactly "true"; otherwise getProperties stays empty.
 */
package io.ixsavio.config.external.loader;

import io.ixsavio.config.core.loader.IExternalConfigLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class FileExternalConfigLoader implements IExternalConfigLoader {

    private final Properties properties = new Properties();

    public FileExternalConfigLoader(Map<String, String> properties) throws IOException {
        if ("true".equals(properties.get("activateConfig"))) {
            // Try-with-resources closes the stream, and a missing or unreadable file makes the
            // constructor throw IOException.
            try (InputStream in = new FileInputStream(properties.get("path"))) {
                this.properties.load(in);
            }
        }
    }

    @Override
    public Properties getProperties() {
        return properties;
    }
}
