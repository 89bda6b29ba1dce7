/*
 * Declares the contract an installer fulfils: reporting its source, build and files, listing
 * plugin packages, and installing, rolling back or reverting patches.
 */
package com.liferay.tools.patching.install;

import com.liferay.tools.patching.Patch;

public interface Installer {

    String getBackupFile(final String backupFolder, final String relativeFile);

    String getSourceFolder();

    String getSourceType();

    String getName();

    String getBuildNumber();

    boolean isRevertable();

    String[] listFiles();

    PluginPackage[] getPluginPackages();

    void install(final Patch[] patches);

    void rollback();

    void revert();

    String[] getCustomJspFiles();
}
