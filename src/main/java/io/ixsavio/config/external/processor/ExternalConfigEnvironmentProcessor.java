/*
 * Reads the entries under "kylin.external.config" while Spring prepares the environment, builds
 * one config loader per entry, and stores each loader in the static "configLoader" field of the
 * class named by the entry's target. A "nacos" entry's loader gets the entry's properties, the
 * Nacos settings and the environment. A "file" entry's loader gets only the properties. A loader
 * class named on the entry replaces the default and must offer the matching constructor. Each
 * entry fails on its own: its exception is logged and the loop moves on.
 */
package io.ixsavio.config.external.processor;

import com.alibaba.cloud.nacos.NacosConfigProperties;
import com.alibaba.nacos.common.utils.StringUtils;

import io.ixsavio.config.core.conf.ExternalConfigProperties;
import io.ixsavio.config.core.loader.IExternalConfigLoader;
import io.ixsavio.config.external.loader.FileExternalConfigLoader;
import io.ixsavio.config.external.loader.NacosExternalConfigLoader;

import java.lang.reflect.Field;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.bind.AbstractBindHandler;
import org.springframework.boot.context.properties.bind.BindContext;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.util.ReflectionUtils;

public class ExternalConfigEnvironmentProcessor implements EnvironmentPostProcessor, Ordered {

    private static final Logger logger = LoggerFactory.getLogger(ExternalConfigEnvironmentProcessor.class);

    /*

    nacos configuration for kylin
    just like below
    spring.cloud.nacos.config.group='DEFAULT_GROUP'
    spring.cloud.nacos.config.file-extension=properties
    spring.cloud.nacos.config.server-addr= 0.0.0.0:8848
    spring.cloud.nacos.config.prefix=DEFAULT_GROUP
    spring.cloud.nacos.config.context-path=/nacos
    spring.cloud.nacos.config.namespace=<namespace-id>
    spring.cloud.nacos.config.shared-dataids=application.properties

     */

    private NacosConfigProperties nacosConfigProperties;

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        try {
            // BindResult.get throws when nothing is bound under the prefix; the outer catch logs
            // it and no entry is processed.
            ExternalConfigProperties externalConfigProperties = Binder.get(environment).bind("kylin.external.config",
                    ExternalConfigProperties.class).get();
            for (ExternalConfigProperties.ExternalConfigInfo info : externalConfigProperties.getInfos()) {
                try {
                    IExternalConfigLoader externalConfig = null;
                    String targetClass = info.getTarget();
                    Map<String, String> properties = info.getProperties();
                    // The loader receives this same map, so "activateConfig" defaults to "true"
                    // only when the entry leaves it out.
                    if (!properties.containsKey("activateConfig")) {
                        properties.put("activateConfig", "true");
                    }
                    // Any type other than "nacos" or "file" leaves the loader null, so no field is
                    // set. A null type throws here and is logged by the inner catch.
                    if (info.getType().equals("nacos")) {
                        if (StringUtils.isEmpty(info.getConfigLoaderClass())) {
                            externalConfig = new NacosExternalConfigLoader(properties, getNacosConfigProperties(environment), environment);
                        } else {
                            Class<?> serviceClass = Class.forName(info.getConfigLoaderClass());
                            // The named class must declare a constructor taking (Map,
                            // NacosConfigProperties, Environment). If it does not, the reflective
                            // exception is logged and the entry is skipped.
                            externalConfig = (IExternalConfigLoader) serviceClass.getDeclaredConstructor(Map.class, NacosConfigProperties.class, Environment.class).newInstance(properties, getNacosConfigProperties(environment), environment);

                        }

                    } else if (info.getType().equals("file")) {
                        if (StringUtils.isEmpty(info.getConfigLoaderClass())) {
                            externalConfig = new FileExternalConfigLoader(properties);
                        } else {
                            Class<?> serviceClass = Class.forName(info.getConfigLoaderClass());
                            // A custom file loader needs a constructor taking only the Map.
                            externalConfig = (IExternalConfigLoader) serviceClass.getDeclaredConstructor(Map.class).newInstance(properties);
                        }
                    }
                    if (externalConfig != null) {
                        setField(targetClass, externalConfig);
                    }
                } catch (Exception e) {
                    logger.warn("parse failed ", e);
                }
            }
        } catch (Exception e) {
            logger.warn("parse failed ", e);
        }
    }

    @Override
    public int getOrder() {
        // Lower order values run first, so this processor runs after environment post-processors
        // with a smaller order and before those with a larger one.
        return Ordered.HIGHEST_PRECEDENCE + 210;
    }

    private void setField(String clazz, IExternalConfigLoader configLoader) throws ClassNotFoundException {
        // findField also searches superclasses. If no field named "configLoader" exists, it
        // returns null and the next line throws.
        Field configLoaderField = ReflectionUtils.findField(Class.forName(clazz), "configLoader");
        configLoaderField.setAccessible(true);
        // With a null target object, only a static field can be written.
        ReflectionUtils.setField(configLoaderField, null, configLoader);
    }

    private NacosConfigProperties getNacosConfigProperties(Environment environment){
        // The bound Nacos properties are cached on this instance, so every nacos entry shares one
        // bind.
        if (nacosConfigProperties == null){
            nacosConfigProperties = Binder.get(environment, new AbstractBindHandler() {

                /**
                 * Initialises the bound nacos properties with the current environment.
                 */

                @Override
                public Object onSuccess(ConfigurationPropertyName name, Bindable<?> target, BindContext context,
                                        Object result) {
                    // onSuccess runs for each bound value, nested ones included. The environment
                    // and init are applied only to the top-level NacosConfigProperties result,
                    // before bind returns it.
                    if (result instanceof NacosConfigProperties) {
                        ((NacosConfigProperties) result).setEnvironment(environment);
                        ((NacosConfigProperties) result).init();
                    }
                    return result;
                }
            }).bind("spring.cloud.nacos.config", NacosConfigProperties.class).get();
        }
        return nacosConfigProperties;
    }
}
