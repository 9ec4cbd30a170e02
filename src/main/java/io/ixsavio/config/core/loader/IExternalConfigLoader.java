/*
 * Common view of a loader: whatever it read, exposed as Properties.
 */
package io.ixsavio.config.core.loader;

import java.util.Properties;

public interface IExternalConfigLoader {

    /** The configuration that the loader read. */
    Properties getProperties();
}
