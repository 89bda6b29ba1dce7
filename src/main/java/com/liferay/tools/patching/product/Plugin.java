/*
 * Shared view of a deployable plugin by name, path, module id, custom JSPs and ext changes.
 * Plugins without ext content inherit an empty change list, and getFile resolves a name relative
 * to getPath.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.PTFile;

import net.java.truevfs.access.TFile;

public interface Plugin {

    public String getName();

    public String[] getCustomJsps();

    public String getModuleId();

    public default String[] getExtChanges() {
        return new String[0];
    }

    public String getPath();

    public default TFile getFile(String name) {
        return new PTFile(getPath() + "/" + name).getFile();
    }

}
