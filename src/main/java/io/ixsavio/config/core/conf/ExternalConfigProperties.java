/*
 * Describes a list of external configuration entries as a mutable bean that a binder can fill from
 * indexed keys. The tests set these keys as kylin.external.config.infos[N].type, .target,
 * .configLoaderClass and .properties.KEY. Each entry names a kind of loader, where its result
 * goes, and the string settings handed to that loader.
 */
package io.ixsavio.config.core.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalConfigProperties {

    /**
     * Starts empty, so with no entries bound getInfos gives an empty list rather than null, unless
     * setInfos(null) is called.
     */
    private List<ExternalConfigInfo> infos = new ArrayList<>();

    public List<ExternalConfigInfo> getInfos() {
        return infos;
    }

    public void setInfos(List<ExternalConfigInfo> infos) {
        this.infos = infos;
    }

    public static class ExternalConfigInfo {

        private String type;

        private String target;

        private String configLoaderClass;

        /**
         * The loader constructors receive this map whole and read keys such as path, dataId and
         * activateConfig from it.
         */
        private Map<String, String> properties = new HashMap<>();

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public String getConfigLoaderClass() {
            return configLoaderClass;
        }

        public void setConfigLoaderClass(String configLoaderClass) {
            this.configLoaderClass = configLoaderClass;
        }

        public Map<String, String> getProperties() {
            return properties;
        }

        public void setProperties(Map<String, String> properties) {
            this.properties = properties;
        }
    }
}
