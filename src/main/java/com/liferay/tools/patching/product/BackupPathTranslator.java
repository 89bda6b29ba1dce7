package com.liferay.tools.patching.product;

public class BackupPathTranslator implements PathTranslator {

    @Override
    public String patcherToPortal(String patcherName) {
        // The added 5 skips the "jdk6/" prefix. For example, "jdk6/WAR_PATH/WEB-INF/lib/a.jar"
        // becomes "lib/portal/a.jar".
        if (patcherName.startsWith("jdk6/WAR_PATH/WEB-INF/lib")) {
            return "lib/portal" + patcherName.substring("WAR_PATH/WEB-INF/lib".length() + 5);
        } else if (patcherName.startsWith("jdk6/GLOBAL_LIB_PATH")) {
            return "lib/global" + patcherName.substring("GLOBAL_LIB_PATH".length() + 5);
        } else {
            return patcherName;
        }
    }
}
