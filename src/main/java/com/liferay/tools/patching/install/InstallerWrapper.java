/*
 * Wraps another Installer under a separate name and passes only the source folder, source type,
 * build number and plugin packages through to it; every file listing, patch, rollback and revert
 * call does nothing and reports no files.
 */
package com.liferay.tools.patching.install;

import com.liferay.tools.patching.Patch;

public final class InstallerWrapper implements Installer {

    private String name;
    private Installer installer;

    /**
     * A null installer is accepted here but makes the four delegating getters throw
     * NullPointerException.
     */
    public InstallerWrapper(final Installer installer, final String name) {
        this.name = name;
        this.installer = installer;
    }

    @Override
    public final String[] getCustomJspFiles() {
        return new String[0];
    }

    @Override
    public final String[] listFiles() {
        return new String[0];
    }

    @Override
    public final void install(final Patch[] patches) {
    }

    @Override
    public final void rollback() {
    }

    @Override
    public final void revert() {
    }

    @Override
    public final boolean isRevertable() {
        return false;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getSourceFolder() {
        return this.installer.getSourceFolder();
    }

    @Override
    public final String getSourceType() {
        return this.installer.getSourceType();
    }

    @Override
    public final String getBuildNumber() {
        return this.installer.getBuildNumber();
    }

    @Override
    public final PluginPackage[] getPluginPackages() {
        return this.installer.getPluginPackages();
    }

    /**
     * Returns null instead of a path, so callers get no backup location from this wrapper.
     */
    @Override
    public final String getBackupFile(final String backupFolder, final String relativeFile) {
        return null;
    }
}
