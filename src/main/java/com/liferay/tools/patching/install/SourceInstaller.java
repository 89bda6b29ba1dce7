/*
 * Installs patches into a portal source tree found through the configured source path, and at
 * construction identifies its build number by scanning ReleaseInfo.java for known build markers.
 * install backs up the files it will change before applying the patch actions, then records new
 * files and installed patches; if any step throws, it restores the backup and rethrows. The backup
 * zip name carries a fix pack id only when a single patch with an id is installed, and rollback
 * picks the zip named by the id stored during the latest install, or the unsuffixed one when there
 * is none.
 */
package com.liferay.tools.patching.install;

import com.liferay.tools.patching.PluginUtils;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.config.ConfigException;
import com.liferay.tools.patching.config.ConfigReader;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SourceInstaller extends BaseInstaller {

    private static Logger logger;
    private static ExclusionFilter exclusionFilter;
    private static final String[] buildMarkers;
    private String rollbackFixPack;

    /**
     * Fails with ConfigException when the source path is unset, no ReleaseInfo.java is found, or
     * no usable build number is present.
     */
    public SourceInstaller() throws ConfigException {
        this.readReleaseNumber();
    }

    @Override
    public final void revert() {
        SourceInstaller.logger.info("Forced revert is not supported on source.");
    }

    @Override
    public final String getBackupFile(String backupFolder, final String relativeFile) {
        // For source path /opt/portal, backup folder de-7 and file a/B.java this gives
        // /opt/portal/patching-backup-de-7.zip/a/B.java; a blank backup folder drops the suffix.
        StringBuffer backupFullPath = new StringBuffer(8);
        backupFullPath.append(ConfigReader.getSourcePath());
        backupFullPath.append("/");
        backupFullPath.append("patching-backup");
        if (!PluginUtils.isBlank(backupFolder)) {
            backupFullPath.append("-");
            backupFullPath.append(backupFolder);
        }
        backupFullPath.append(".zip");
        backupFullPath.append("/");
        backupFullPath.append(relativeFile);
        return backupFullPath.toString();
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getSourceFolder() {
        return "src";
    }

    @Override
    public final String[] listFiles() {
        return this.collectFiles(ConfigReader.getSourcePath());
    }

    @Override
    public final String getSourceType() {
        return "source";
    }

    /**
     * The name field holds the build number read by readReleaseNumber, so name and build number
     * are the same value.
     */
    @Override
    public final String getBuildNumber() {
        return this.name;
    }

    @Override
    public final void install(final Patch[] patches) {
        try {
            String currentFixPack = null;
            // Only a single patch that has an id selects a fix pack; several patches, or one
            // without an id, use the unsuffixed backup.
            if (patches.length == 1 && patches[0].hasPatchId()) {
                currentFixPack = patches[0].getPatchId();
            }
            // Stored before any file is touched, so a rollback after a failure below uses the same
            // fix pack id that is passed to backupFiles.
            this.rollbackFixPack = currentFixPack;
            final Set<String> newFilesList = this.collectNewFiles(currentFixPack);
            ConfigReader.getSourcePath();
            final Map patchActions = this.buildPatchActions(patches, SourceInstaller.exclusionFilter);
            // The backup must come before applyPatchActions so that the original files can be
            // restored on failure.
            this.backupFiles(ConfigReader.getSourcePath(), patchActions, currentFixPack);
            this.applyPatchActions(ConfigReader.getSourcePath(), patchActions);
            this.writeFileList(newFilesList, currentFixPack, "new_files.list");
            this.writeInstalledPatches(ConfigReader.getSourcePath(), patches);
        } catch (Exception ie) {
            SourceInstaller.logger.error("Problem occurred during installation. Rolling back...");
            this.rollback();
            throw ie;
        }
    }

    @Override
    public final boolean isRevertable() {
        return true;
    }

    @Override
    public final PluginPackage[] getPluginPackages() {
        return new PluginPackage[0];
    }

    @Override
    public final void rollback() {
        // Restores from the backup zip that install wrote, named after its fix pack id if it had
        // one.
        this.restoreBackup(ConfigReader.getSourcePath(), ConfigReader.getSourcePath() + "/patching-backup" + (PluginUtils.isBlank(this.rollbackFixPack) ? "" : "-" + this.rollbackFixPack) + ".zip", SourceInstaller.exclusionFilter);
        // Deletes the installed-patches record written by install, if present.
        File installedPatchesFile = new File(ConfigReader.getSourcePath() + "/patching-installed-patches.txt");
        if (installedPatchesFile.exists()) {
            installedPatchesFile.delete();
        }
    }

    private String readReleaseNumber() throws ConfigException {
        // The build number is cached in name, so later calls return it without rereading the file.
        if (this.name != null) {
            return this.name;
        }
        if (PluginUtils.isBlank(ConfigReader.getSourcePath())) {
            throw new ConfigException("The source.path property is not set in the configuration file.");
        }
        if (PluginUtils.isBlank(ConfigReader.getSourcePath())) {
            throw new ConfigException("The source.path property is not set in the configuration file.");
        }
        File releaseInfoFile;
        // The portal-service location is tried first, then portal-kernel.
        if (!(releaseInfoFile = new File(ConfigReader.getSourcePath() + "/portal-service/src/com/liferay/portal/kernel/util/ReleaseInfo.java")).exists()
                && !(releaseInfoFile = new File(ConfigReader.getSourcePath() + "/portal-kernel/src/com/liferay/portal/kernel/util/ReleaseInfo.java")).exists()) {
            throw new ConfigException("Couldn't identify the installation folder: " + ConfigReader.getSourcePath());
        }
        FileInputStream fis = null;
        BufferedReader reader = null;
        InputStreamReader isr = null;
        try {
            fis = new FileInputStream(releaseInfoFile);
            isr = new InputStreamReader(fis);
            reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine()) != null) {
                for (final String fragment : SourceInstaller.buildMarkers) {
                    line = line.trim();
                    if (line.startsWith(fragment)) {
                        // The four characters after a marker hold the build number; older or unparsable builds are skipped
                        this.name = line.substring(fragment.length(), fragment.length() + 4);
                        try {
                            if (Integer.valueOf(this.name) < 6012) {
                                continue;
                            }
                        } catch (NumberFormatException nfe) {
                            continue;
                        }
                        return this.name;
                    }
                }
            }
        } catch (Exception e) {
            throw new ConfigException(e);
        } finally {
            // Closing errors are also turned into ConfigException, and one thrown here replaces a
            // build number that was about to be returned.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e2) {
                throw new ConfigException(e2);
            }
        }
        // Reached when no line yields a numeric build of 6012 or more.
        throw new ConfigException("Unknown release in folder " + ConfigReader.getSourcePath());
    }

    static {
        SourceInstaller.logger = Logger.getLogger(SourceInstaller.class);
        SourceInstaller.exclusionFilter = new DefaultExclusionFilter();
        // Markers are tried in this order against each trimmed line.
        buildMarkers = new String[] { "static String build = \"", "private static final int _PARENT_BUILD_NUMBER = ", "private static final String _BUILD = \"" };
    }
}
