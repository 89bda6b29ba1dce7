/*
 * Maps patch-internal paths to backup locations by replacing two known prefixes with lib/portal
 * and lib/global; any other path is returned unchanged.
 */
package com.liferay.tools.patching.product;

public class BackupPathTranslator implements PathTranslator {

    @Override
    public String patcherToPortal(String patcherName) {
        // For example, "jdk6/WAR_PATH/WEB-INF/lib/a.jar" becomes "lib/portal/a.jar".
        if (patcherName.startsWith("jdk6/WAR_PATH/WEB-INF/lib")) {
            return "lib/portal" + patcherName.substring("jdk6/WAR_PATH/WEB-INF/lib".length());
        } else if (patcherName.startsWith("jdk6/GLOBAL_LIB_PATH")) {
            // For example, jdk6/GLOBAL_LIB_PATH/x.jar becomes lib/global/x.jar.
            return "lib/global" + patcherName.substring("jdk6/GLOBAL_LIB_PATH".length());
        } else {
            return patcherName;
        }
    }
}
