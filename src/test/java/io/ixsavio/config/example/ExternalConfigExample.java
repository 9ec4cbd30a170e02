/*
 * Runs a Spring application on this class, then prints the Properties held by its static
 * configLoader, or a notice if nothing set it.
 */
package io.ixsavio.config.example;

import io.ixsavio.config.core.loader.IExternalConfigLoader;

import org.springframework.boot.SpringApplication;

/** The target of the README's example: prints what was loaded into it. */
public class ExternalConfigExample {

    private static IExternalConfigLoader configLoader;

    public static void main(String[] args) {
        new SpringApplication(ExternalConfigExample.class).run(args);
        System.out.println(configLoader == null ? "nothing was loaded" : configLoader.getProperties());
    }
}
