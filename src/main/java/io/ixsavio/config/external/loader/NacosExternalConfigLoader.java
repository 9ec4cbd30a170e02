/*
 * Fetches one Nacos config by the entry's dataId, using the group and timeout from
 * NacosConfigProperties, and parses its text as properties, but only when activateConfig is
 * exactly "true".
 */
package io.ixsavio.config.external.loader;

import com.alibaba.cloud.nacos.NacosConfigProperties;

import io.ixsavio.config.core.loader.IExternalConfigLoader;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.env.Environment;

public class NacosExternalConfigLoader implements IExternalConfigLoader {

    private final Properties properties = new Properties();

    public NacosExternalConfigLoader(Map<String, String> properties, NacosConfigProperties nacosConfigProperties,
                                     Environment environment) throws Exception {
        if ("true".equals(properties.get("activateConfig"))) {
            String content = nacosConfigProperties.configServiceInstance().getConfig(properties.get("dataId"),
                    nacosConfigProperties.getGroup(), nacosConfigProperties.getTimeout());
            // If getConfig gives null, StringReader throws NullPointerException and construction
            // fails; the test with never.properties expects that target to stay unset.
            this.properties.load(new StringReader(content));
        }
    }

    @Override
    public Properties getProperties() {
        return properties;
    }
}
