/*
 * Maps patcher names to locations inside one plugin. WAR_PATH names go under the plugin root,
 * properties files go into the plugin's portal-impl.jar, and every other name comes back
 * unchanged.
 */
package com.liferay.tools.patching.product;

public class PluginPathTranslator implements PathTranslator {

    public PluginPathTranslator(String pluginPath) {
        _pluginPath = pluginPath;
    }

    @Override
    public String patcherToPortal(String patcherName) {
        if (patcherName.startsWith("WAR_PATH")) {
            // The extra 1 skips the separator, so WAR_PATH/WEB-INF/web.xml becomes the plugin path
            // plus /WEB-INF/web.xml.
            return _pluginPath + "/" +
                patcherName.substring("WAR_PATH".length() + 1);
        }
        else if (patcherName.startsWith("properties") &&
                 patcherName.endsWith(".properties")) {

            // For example, properties/portal.properties becomes the plugin path plus
            // /WEB-INF/lib/portal-impl.jar/portal.properties.
            return _pluginPath + "/" + "WEB-INF/lib/portal-impl.jar" + "/" +
                patcherName.substring("properties".length() + 1);
        }

        return patcherName;
    }

    private String _pluginPath;

}
