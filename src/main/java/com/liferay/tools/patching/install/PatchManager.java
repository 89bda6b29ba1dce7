package com.liferay.tools.patching.install;

import com.liferay.tools.patching.PluginDependencyDetector;
import com.liferay.tools.patching.FileSetArchiveDetector;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PluginUtils;
import com.liferay.tools.patching.config.ConfigException;
import com.liferay.tools.patching.config.ConfigReader;
import com.liferay.tools.patching.sort.PluginComparator;
import com.liferay.tools.patching.util.FileEntry;
import com.liferay.tools.patching.validation.IoUtil;
import com.liferay.tools.patching.validation.PatchLoader;
import com.liferay.tools.patching.util.ProgressMonitor;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * The main logic of the patching.
 */
public class PatchManager extends BaseInstaller {

    public PatchManager() {
        try {
            // Validate deployment
            File implJar = new File(ConfigReader.getPortalDir() + "/WEB-INF/lib/portal-impl.jar" +
                    "/META-INF/MANIFEST.MF");
            if (!implJar.exists()) {
                throw new ConfigException("Couldn't find the portal-impl.jar. " +
                        "Please check theconfiguration or run auto-discovery again.");
            }

            File serviceJar = new File(ConfigReader.getLibDir() + "/portal-service.jar");
            if (!serviceJar.exists()) {
                throw new ConfigException("Couldn't find the portal-service.jar. " +
                        "Please check theconfiguration or run auto-discovery again.");
            }

            // Read attributes from jar
            manifestAttributes = IoUtil.readManifestAttributes(implJar);

            // Check version
            String bNum = (String) manifestAttributes.get("Liferay-Portal-Parent-Build-Number");
            if (PluginUtils.isBlank(bNum)) {
                bNum = (String) manifestAttributes.get("Liferay-Portal-Build-Number");
            }

            productVersion = (String) manifestAttributes.get("Liferay-Portal-Version");

            if (PluginUtils.isBlank(bNum)) {
                throw new ConfigException("Unknown product version.");
            }

            buildNumber = bNum;


        } catch (ConfigException ce) {
            // ConfigException is rethrown as is, so the message stays intact; any other failure is
            // wrapped in one, so the constructor throws only ConfigException.
            throw ce;
        } catch (Exception e) {
            throw new ConfigException(e);
        }
    }


    /**
     * Reverts the files of the installed patches from their backup files.
     */
    public final void revert() {
        // Load patches
        Patch[] patches = PatchLoader.loadPatches(ConfigReader.getPatchDirectory(),
                this);

        for (Patch p : patches) {
            LOG.debug("Reverting files of " + p.getName());
            File backupDir = p.getPatchFile("/backup");
            // Patches without a backup directory are skipped, so revert leaves their files as
            // currently installed.
            if (!backupDir.exists())
            {
                LOG.debug("Fix pack " + p.getName() +
                        " doesn't contain the necessary" +
                        " backup files, skipping.");
                continue;
            }
            for (String s : IoUtil.listFileNames(backupDir)) {
                try {
                    File f = p.getPatchFile("/backup/" + s);
                    ExclusionFilter resolver = null;
                    if (p.isPortalPatch()) {
                        resolver = pathResolver;
                    } else {
                        // A plugin patch restores into the directory of its own plugin, while a
                        // portal patch uses the shared portal resolver.
                        PluginPackage pp = PluginUtils.findPluginFor(p,
                                this.getPlugins());
                        resolver = new PluginExclusionFilter(pp.getPluginDir());
                    }
                    String targetPath = resolver.resolve(s);
                    File target = new File(targetPath);
                    // Only one missing directory level is created here; mkdir does not create
                    // further ancestors.
                    if (!target.getParentFile().exists()) {
                        target.getParentFile().mkdir();
                    }
                  LOG.debug("Overwriting " + target.getCanonicalPath()
                                + " with " + f.getCanonicalPath());
                    target.copyFrom(f);
                } catch (Exception e) {
                  // A failure on one file stops the revert and is passed on, so a partial revert
                  // never returns as a success.
                  LOG.error("Problem while reverting " + s + " of " + p.getName());
                  LOG.debug(e);
                  throw sneakyThrow(e);
                }
            }
        }
    }

    /**
     * Gives back the file system path to one entry in a backup zipfile
     * of the portal.
     *
     * @param zipPath the suffix of the backup zip name, may be blank
     * @param entryPath the path of the entry in the zip
     * @return the whole path.
     */
    public final String getBackupPath(final String zipPath,
                                final String entryPath) {
        // The 9 is only the starting capacity; the buffer grows as needed. Example: with zipPath
        // "deps" and entry "a.xml" the result is
        // "<portalDir>/WEB-INF//patching-backup-deps.zip/a.xml". The doubled slash comes from
        // appending "WEB-INF/" and then "/". A blank or null zipPath gives "patching-backup.zip".
        StringBuffer buff = new StringBuffer(9);
        // append the portal dir first
        buff.append(ConfigReader.getPortalDir());
        buff.append("/");
        buff.append("WEB-INF/");
        // append the zipfile
        buff.append("/");
        buff.append("patching-backup");
        if (!PluginUtils.isBlank(zipPath)) {
            buff.append("-");
            buff.append(zipPath);
        }
        buff.append(".zip");
        // append the filepath in the zip
        buff.append("/");
        buff.append(entryPath);

        return buff.toString();
    }

    /**
     * @return the buildNumber
     */
    public final String getBuildNumber() {
        return buildNumber;
    }

    /**
     * This method finds the conflicting entries.
     *
     * @param validPaths Paths to patch.
     * @return the JSP files and paths which are in both a plugin and validPaths
     */
    public final PluginUtils[] findCollisions(final Map validPaths) {
        List result = new ArrayList();
        for (PluginPackage pp : this.getPlugins()) {
            String[] jspFiles = pp.getCustomJspFiles();
            for (String jspFile : jspFiles) {
                // Custom JSPs are compared under the "WAR_PATH/" prefix, the key under which
                // portal files appear in the patch map; ext paths are first translated into that
                // key space. The last constructor argument records the kind of collision: 0 for
                // JSP, 1 for ext.
                String jspFileKey = "WAR_PATH/" + jspFile;
                if (validPaths.containsKey(jspFileKey)) {
                    FileEntry fe = (FileEntry) validPaths.get(
                            jspFileKey);
                    result.add(new PluginUtils(
                            jspFile,
                            fe.getSourcePath(),
                            pp,
                            0));
                }
            }
            String[] extPaths = pp.getExtPaths();
            for (String extPath : extPaths) {
                String translated = PluginUtils.translatePath(extPath);
                if (validPaths.containsKey(translated)) {
                    FileEntry fe = (FileEntry) validPaths.get(
                            translated);
                    result.add(new PluginUtils(
                            extPath,
                            fe.getSourcePath(),
                            pp,
                            1));
                }
            }
        }

        return (PluginUtils[]) result.toArray(new PluginUtils[result.size()]);
    }

    /**
     * Gives back the fixed issues in this bundle.
     * @return the fixed issues.
     */
    @Override
    public final String[] getFixedIssues() {
        String fixedIssues = (String) manifestAttributes.get(
                "Liferay-Portal-Fixed-Issues");

        if (PluginUtils.isBlank(fixedIssues)) {
            return new String[0];
        }

        return fixedIssues.split(",");
    }

    /**
     * map the patches to paths.
     *
     * @param patches The patches to map.
     * @return the path mappings.
     */
    public final Map mapPatches(final Patch[] patches) {
        // The return value is discarded; the call has effect only through whatever ConfigReader
        // does on access.
        ConfigReader.getPortalDir();
        return mapPatches(patches, pathResolver);
    }

    /**
     * Returns the JDK version to use: jdk6 unless jdk5 was forced.
     * @return the JDK version
     */
    public final String getJdkVersion() {
        // Null means jdk5 was never forced; setJdkVersion stores only "jdk5".
        if (jdkVersion == null) {
            return "jdk6";
        }
        return jdkVersion;
    }

    /**
     * Returns the installed patches.
     * @return the list of the installed patches.
     */
    public final String[] getInstalledPatches() {
        // The result is cached after the first call, so patches installed later in the same run
        // are not reflected.
        if (installedPatches != null) {
            return installedPatches;
        }

        // Sort files as strings and keep unique elements only
        SortedSet result = new TreeSet();

        // First read the portal patches
        String portalPatches = (String) manifestAttributes.get(
                "Liferay-Portal-Installed-Patches");

        if (!PluginUtils.isBlank(portalPatches)) {
            result.addAll(Arrays.asList(portalPatches.split(" ")));
        }

        // and now the plugins
        for (PluginPackage pp : this.getPlugins()) {
            result.addAll(Arrays.asList(
                    listPatchFiles(pp.getPluginDir() + "/WEB-INF/")));
        }

        installedPatches = (String[]) result.toArray(
                new String[result.size()]);

        return installedPatches;
    }

    public final String getPatchType() {
        return "binary";
    }

    /**
     * Gives back the product version from the manifest.
     * @return the product version.
     */
    public final String getProductVersion() {
        return productVersion;
    }

    /**
     * Install the given patches to the portal and to the plugins
     * they belong to.
     *
     * @param patches The patches to install.
     */
    public final void installPatches(final Patch[] patches) {
        try {
            // Collect the modified paths and check the conflicts

            // check for a special case
            // the user wants to install this patch to plugins only
            boolean targeted = false;
            String target = null;
            // A single patch aimed at one plugin counts as a targeted install. In that case the
            // portal manifest and patcher properties are left untouched further down, and the
            // target name is handed to the backup and file-list writers.
            if (patches.length == 1
                    && patches[0].isPluginTarget()) {
                targeted = true;
                target = patches[0].getTargetPlugin();
            }

            // group the patches by plugin
            Map pps = PatchLoader.groupByPlugin(patches, getPlugins());
            for (Object pluginInProcessName : pps.keySet()) {
                boolean isPortal = false;
                String installDir = ConfigReader.getPortalDir();
                SortedSet pluginPatches = (SortedSet) pps.get(
                        pluginInProcessName);

                PluginPackage pluginInProcess = null;

                // Get the patches for the plugin or find the portal directly
                Patch[] activePlugPatches =
                        (Patch[]) pluginPatches.toArray(
                                new Patch[pluginPatches.size()]);

                // Check if the target is the portal or the plugin
                isPortal = pluginInProcessName != null
                        && pluginInProcessName.equals("portal");

                // let's find this plugin and use this installation dir or
                // continue if the plugin is absent.
                ExclusionFilter fileRequestResolver = pathResolver;
                if (!isPortal) {
                    pluginInProcess = PluginUtils.findPlugin(
                            (String) pluginInProcessName,
                            getPlugins());

                    if (pluginInProcess == null) {
                        // A plugin named by a patch but not deployed is skipped silently; its
                        // patches are neither applied nor recorded.
                        continue; // no such plugin
                    }
                    installDir = pluginInProcess.getPluginDir();
                    fileRequestResolver = new PluginExclusionFilter(installDir);
                }

                // Collect and organize file list for installation.
                Map toInstall = mapPatches(activePlugPatches,
                        fileRequestResolver);

                // Collect the needed library dependencies
                PluginDependency[] deps =
                        PatchLoader.collectUniqueArtifacts(activePlugPatches);

                // Apply changes and backup original files
                ProgressMonitor.start("Installing patches: ",
                        toInstall.size() * 2);

                // Backup and copy are two passes over the same map, which is why the progress
                // total is twice the entry count. The backup pass must run first so rollback has
                // the original files to restore.
                applyPatches(installDir, toInstall, target);
                applyFiles(installDir, toInstall);

                ProgressMonitor.finish();

                // check for collisions
                PluginUtils[] collisions = findCollisions(toInstall);
                if (collisions.length > 0) {
                      LOG.warn("WARNING: Plugins and patches are modifying the"
                                + " same files. Please run"
                                + " \"patching-tool list-collisions\" to review"
                                + " the possible collisions.");
                }

                ProgressMonitor.reset();

                // Collect the target paths of the new files
                Set targetFiles = new HashSet();
                // Only entries flagged as new files are listed, because on revert they must be
                // deleted rather than restored from backup.
                for (Object ptf : toInstall.values()) {
                    FileEntry entry = (FileEntry) ptf;
                    if (entry.isNewFile()) {
                        targetFiles.add(entry.getTargetPath());
                    }
                }

                // Store what we have to remove
                writeFileList(targetFiles, target, "new_files.list");

                // Let's serialize the plugin dependency entries
                ByteArrayOutputStream dependenciesStream =
                        new ByteArrayOutputStream();

                // and serialize them
                PluginUtils.writeDependencies(deps, dependenciesStream);

                // store the new dependency list in the backupfile
                File dependenciesFile = new File(
                        getBackupPath("deps", "plugin_dependencies.xml"));
                FileOutputStream dependenciesOut = null;
                try {
                    dependenciesOut = new FileOutputStream(dependenciesFile);
                    dependenciesOut.write(dependenciesStream.toByteArray());
                } finally {
                    if (dependenciesOut != null) {
                        dependenciesOut.close();
                    }
                }

                if (isPortal) {
                    if (!targeted) {
                        // The fixed-issue and installed-patch lists replace the existing manifest
                        // values rather than being merged with them, so the patches passed in must
                        // form the whole portal set.
                        String issuesStr = PluginUtils.joinStrings(
                                PatchLoader.collectIssues(activePlugPatches),
                                ",");
                        String patchesStr = PluginUtils.joinStrings(
                                activePlugPatches,
                                " ");

                        Map settings = new HashMap();
                        settings.put("Liferay-Portal-Fixed-Issues", issuesStr);
                        settings.put("Liferay-Portal-Installed-Patches",
                                patchesStr);

                        // We write the fixed issues in the manifest
                        writeManifestAttributes(settings);

                        // Store the properties file for patcher service
                        Properties props =
                                buildInstallProperties(activePlugPatches,
                                        PatchLoader.collectIssues(
                                                activePlugPatches));

                        storePatcherProperties(props);
                    }

                } else {
                    // it's a plugin: Register the patches in the plugin
                    recordInstalledPatches(installDir + "/WEB-INF/",
                            activePlugPatches);
                }
            }
        } catch (Exception e) {
            LOG.error("Problem occurred during installation. Rolling back...");
            LOG.debug(e);

            // Rollback runs before the original exception is rethrown, so a failure in one plugin
            // undoes the files of every target already processed in this loop, not just the
            // current one. The caller still receives the original exception, not a wrapped one.
            rollback();

            // throw forward this error.
            throw sneakyThrow(e);
        }
    }

    /**
     * Checks once whether a tunnel-web deployment can be found and
     * remembers its path.
     * @return true if the tunnel-web path is available
     */
    public final boolean hasTunnelWeb() {
        if (!tunnelWebChecked) {
            String tunnelLib = null;
            // search for tunnel-web.war
            if (this.getBuildNumber().startsWith("60")) {
                tunnelLib = ConfigReader.getProperty(
                        "tunnel.web.path");

                // When the configured path is empty, "../tunnel-web/" is tried first and then
                // "../tunnel-web.war/", both next to the portal directory.
                if (tunnelLib == null || tunnelLib.equals("")) {
                    tunnelLib = ConfigReader.getPortalDir();
                    tunnelLib += "/../tunnel-web/";
                    if (!IoUtil.directoryExists(tunnelLib)) {
                        tunnelLib =  ConfigReader.getPortalDir();
                        tunnelLib += "/../tunnel-web.war/";
                        if (!IoUtil.directoryExists(tunnelLib)) {
                            tunnelLib = null;
                              LOG.debug("Auto detection for "
                                    + "tunnel-web has failed. Please set "
                                    + "the "
                                    + "tunnel.web.path"
                                    + " property in the configuration.");
                        }
                    }
                } else if (!IoUtil.directoryExists(tunnelLib)) {
                    LOG.debug("The "
                    		+ "tunnel.web.path"
                            + " property in the"
                            + " configuration was not set proprerly.");
                    LOG.debug("Couldn't find this folder: " + tunnelLib);
                    tunnelLib = null;
                }
            }

            tunnelWebPath = tunnelLib;
            tunnelWebChecked = true;
            DefaultExclusionFilter.setBasePath(tunnelWebPath);
        }
        if (tunnelWebPath == null) {
            return false;
        }
        return true;
    }

    /**
     * Read the plugins from the configuration file.
     *
     * @return the plugins from the configuration file.
     */
    public final PluginPackage[] getPlugins() {
        if (plugins != null) {
            return plugins;
        }

        // The comparator decides both the order of plugins and which plugins count as duplicates
        // in the set.
        SortedSet result = new TreeSet(new PluginComparator());

        // Check for plugin detection method
        String pm = ConfigReader.getProperty("plugin.discovery.method");
        if (!PluginUtils.isBlank(pm)) {
            if (pm.equals("auto-discovery")) {
                this.discoverAutoPlugins(result);
            } else if (pm.equals("manual")) {
                this.discoverManualPlugins(result);
            } else if (pm.equals("both")) {
                this.discoverAutoPlugins(result);
                this.discoverManualPlugins(result);
            } else {
                  LOG.error("Unknown plugin discovery method: '" + pm + "'."
                        + " Plugins won't be loaded. Please check the "
                        + "plugin.discovery.method" + " value in "
                        + "the configuration.");
            }
        } else {
            // default method
            this.discoverAutoPlugins(result);
        }

        // put all the plugins into the array
        plugins = new PluginPackage[result.size()];
        result.toArray(plugins);

        StringBuffer info = new StringBuffer();
        for (PluginPackage pp : plugins) {
            info.append(pp.getModuleId());
            info.append(" ");
        }
          LOG.debug("Discovered plugin ids: " + info);

        return plugins;
    }

    /**
     * Rollback the system to the state before applying any patches.
     */
    public final void rollback() {
        // The default detector is set first so the backup list itself can be read. If a list
        // exists, later archive access is limited to the files it names.
        IoUtil.setArchiveDetector(ArchiveDetector.DEFAULT);

        // Resolve paths from the backup file list
        Set fileList = IoUtil.readFileList(
                new File(getBackupPath(null, "full_files.list")));
        if (fileList != null) {
            IoUtil.setArchiveDetector(new FileSetArchiveDetector(fileList));
        }
        // Called for its side effect: it sets the exclusion filter's base path before backups are
        // restored.
        this.hasTunnelWeb();
        ProgressMonitor.start("Cleaning up: ", countFiles(null));
        restoreBackup(ConfigReader.getPortalDir(),
                ConfigReader.getPortalDir()
                + "//WEB-INF/patching-backup.zip",
                pathResolver);

        for (PluginPackage pp : this.getPlugins()) {
            PluginExclusionFilter pluginFilter =
                    new PluginExclusionFilter(pp.getPluginDir());

            restoreBackup(pp.getPluginDir(),
                    pp.getPluginDir() + "//WEB-INF/patching-backup.zip",
                    pluginFilter);

            // remove the installed patches entry
            File removePatchTxt = new File(pp.getPluginDir()
                      + "/WEB-INF//patching-installed-patches.txt");
            if (removePatchTxt.exists()) {
                removePatchTxt.delete();
            }
        }

        ProgressMonitor.finish();

        // Update the patcher properties
        storePatcherProperties(buildInstallProperties(new Patch[0],
                new String[0]));
    }

    /**
     * Sets the JDK version. Only jdk5 is accepted, other values are ignored.
     * @param version the JDK version from the configuration.
     */
    public final void setJdkVersion(final String version) {
        if ("jdk5".equals(version)) {
            jdkVersion = version;
            return;
        }
        // A blank value or "jdk6" is ignored silently; any other value is ignored with a debug
        // message.
        if (!PluginUtils.isBlank(version) && !"jdk6".equals(version)) {
            LOG.debug("jdk.version property is obsolete and should only be used to force jdk5 support in old portal versions. Ignoring current setting.");
        }
    }

    /**
     * Update version related properties in WEB-INF/lib/portal-impl.jar
     * and in the portal-service.jar.
     */
    public final void updatePatcherProperties() {
        Properties props = loadPatcherProperties();

        setVersionProperties(props);

        storePatcherProperties(props);
    }

    /**
     * Checks or updates the patched libraries of the plugins, depending on
     * the auto.update.plugins setting.
     *
     * @param plugins The plugin dependencies to update.
     */
    public final void updatePlugins(final PluginDependency[] plugins) {
        boolean warn = false;

        // Besides "notify" (the default) and "true", any other value disables both the check and
        // the update.
        String updatePlugs = ConfigReader.getProperty("auto.update.plugins",
                "notify");

        boolean shouldCheck = false;
        boolean shouldUpdate = false;

        if (updatePlugs.equals("notify")) {
            shouldCheck = true;
        } else if (updatePlugs.equals("true")) {
            shouldCheck = true;
            shouldUpdate = true;
        }

        if (shouldCheck) {
            if (shouldUpdate) {
                LOG.info("Updating plugin libraries.");

                updatePluginLibraries(plugins, false);
            } else {
                // In check mode the return value is the warning flag. In update mode it is
                // ignored, so no warning follows a real update.
                warn = updatePluginLibraries(plugins, true);
            }
        }

        if (warn) {
            LOG.info("Some of the plugins has an outdated "
                        + "version of the patched libraries. Please run the "
                        + "patching-tool with the update-plugins parameter to "
                        + "update the libraries in the deployed plugins.");
        }
    }

    /**
     * Updates the plugin libraries from the portal.
     * It can check or really update the libs.
     * @param dependencies the plugin dependencies.
     * @param testMode true if just checking for dependencies.
     * @return true if one of the plugins needs updating
     *          (if just checking, it quits at the first problem)
     */
    public final boolean updatePluginLibraries(
            final PluginDependency[] dependencies, final boolean testMode) {
        // The archive detector is changed globally and not restored afterwards, which also affects
        // later archive access.
        IoUtil.setArchiveDetector(new PluginDependencyDetector(dependencies));

        boolean isTrouble = false;

        for (PluginPackage pp : this.getPlugins()) {

            String[] libs = pp.getRepository().getLibraryNames();
            String[] sharedLibs = pp.getRepository().getSharedLibraryNames();

            // sort them
            Arrays.sort(libs);
            Arrays.sort(sharedLibs);

            for (PluginDependency dep : dependencies) {
                // Auto means the user has entered the lib as part of patch
                boolean isLibAvailable = dep.isAuto()
                | Arrays.binarySearch(libs, dep.getName()) >= 0
                 | Arrays.binarySearch(sharedLibs, dep.getName()) >= 0;
                if (isLibAvailable) {
                    File pluginDep = pp.resolveFile(dep.getPluginPath());
                    File portalLib = new File(pathResolver.resolve(
                            dep.getPortalPath()));
                    boolean upToDate = true;
                    // If either file is missing, the dependency counts as up to date and nothing
                    // is copied.
                    if (pluginDep.exists() && portalLib.exists()) {
                        // copy if out of date.
                        if (!IoUtil.filesEqual(pluginDep, portalLib)) {
                            // replace it.
                            if (!testMode) {
                                pluginDep.copyFrom(portalLib);

                                LOG.debug("Updated "
                                          + dep.getPluginPath()
                                          + " in the "
                                          + pp.getName());
                            }
                            upToDate = false;
                        } else {
                            LOG.debug("Skipping the update of "
                                        + dep.getPluginPath()
                                        + " in the "
                                        + pp.getName()
                                        + " as it's up-to-date.");
                            upToDate = true;
                        }
                    }

                    if (!upToDate) {
                        // WARN the user
                        isTrouble = true;
                        // Check mode returns at the first outdated library, so later plugins are
                        // not examined.
                        if (testMode) {
                            // quit iteration
                            return true;
                        }
                    }
                }
            }
        }
        return isTrouble;
    }

    /**
     * Set the version related data in the properties.
     * @param prop the properties
     */
    private static void setVersionProperties(final Properties prop) {
        prop.setProperty("patch.directory",
                ConfigReader.getPatchDirectory());

        prop.setProperty("patching.tool.version",
          String.valueOf(PatchLoader.getToolVersion()));
    }

    /**
     * Add a plugin with the given path to the given list of plugins.
     *
     * @param currentPlugins The list of plugins
     * @param path The filesystem path of the plugin
     * @param moduleId The module id (symbolic name)
     */
    private void addPlugin(final SortedSet currentPlugins,
    		final String path,
            final String moduleId) {
        try {
            if (isExcludedPath(path)) {
                return;
            }

            PluginPackage pp = new PluginPackage(this, path, moduleId);

            // check if the module id is in the list
            String mi = pp.getModuleId();
            PluginPackage existingModule = null; // find it if there is
            // A plugin with a blank module id is never treated as a duplicate, so any number of
            // them are kept.
            if (!PluginUtils.isBlank(mi)) {
                for (Object plugin : currentPlugins) {
                    PluginPackage cp = (PluginPackage) plugin;
                    if (mi.equals(cp.getModuleId())) {
                        existingModule = cp;
                        break;
                    }
                }
            }

            if (existingModule != null) {
            	LOG.debug("More plugins are using the same module "
                        + "id, but the patching-tool can only handle "
                        + "one instance of the same plugin. "
                        + "Please edit the configuration to "
                        + "exclude one of the plugins and use "
                        + "profiles.");
                LOG.debug("Problematic paths: "
                        + existingModule.getPluginDir()
                        + ","
                        + pp.getPluginDir());
                LOG.debug(pp.getPluginDir() + " is discarded.");
            } else {
                currentPlugins.add(pp);
            }
        } catch (Exception ex) {
        	// Any failure while building the package drops only this plugin; discovery goes on
        	// with the rest.
        	LOG.debug("Skipping the "
                    + IoUtil.getFileName(path)
                    + " due to problem: " + ex.getMessage());
        }
    }

    /**
     * Builds the Properties from the parameters.
     * @param patches the patches.
     * @param fixedIssues the fixed issues
     * @return the properties.
     */
    private Properties buildInstallProperties(final Object[] patches,
                final String[] fixedIssues) {
        Properties props = new Properties();

        setVersionProperties(props);

        String fixedIssuesStr = PluginUtils.joinStrings(fixedIssues, ",");
        String patchesStr = PluginUtils.joinStrings(patches, ",");

        props.setProperty("fixed.issues", fixedIssuesStr);
        props.setProperty("installed.patches", patchesStr);

        return props;
    }

    /**
     * Add the list of plugins from the config to the array.
     *
     * @param currentPluginList The collected plugins.
     */
    private void discoverManualPlugins(final SortedSet currentPluginList) {
        // discover and load plugins
        String plugList = ConfigReader.getProperty("plugin.list");

        if (PluginUtils.isBlank(plugList)) {
            return;
        }

        for (String pluginKey : plugList.split(",")) {
            String propName = "plugin." + pluginKey + ".path";
            String plugPath = ConfigReader.getProperty(propName);
            String idKey = "plugin." + pluginKey + ".id";
            String id = ConfigReader.getProperty(idKey);

            if (PluginUtils.isBlank(plugPath)) {
                  LOG.debug("Skipping plugin " + pluginKey
                        + " as the " + propName + " contains no value");
            } else {
                addPlugin(currentPluginList, plugPath, id);
            }
        }
    }

    /**
     * Add all plugins from deploy directory into the array.
     *
     * @param currentPluginList The collected plugins.
     */
    private void discoverAutoPlugins(final SortedSet currentPluginList) {
        String portalDir = ConfigReader.getPortalDir();
        portalDir = PluginUtils.normalizeSlashes(portalDir);

        // trim and strip the trailing slashes
        String ptd = portalDir.trim();
        // Strips every trailing slash; a path made only of slashes or spaces becomes "". Example:
        // "/srv/ROOT//" becomes "/srv/ROOT", and its last element is "ROOT".
        int lastIndex = ptd.length() - 1;
        do {
            if (lastIndex < 0) {
                portalDir = "";
                break;
            }
            char lastChar = ptd.charAt(lastIndex);
            if (lastChar != '/') {
                portalDir = ptd.substring(0, lastIndex + 1);
                break;
            }
            lastIndex--;
        } while (true);

        // get the last path element
        int pos = portalDir.lastIndexOf('/');
        // When the only slash is at position 0, the whole string is kept, leading slash included,
        // so that name matches no entry in the directory.
        String portalDirName = pos > 0 ? portalDir.substring(pos + 1)
                   : portalDir;

        // Load from deploy dir
        File deployDir = new File(new File(ConfigReader
                .getPortalDir()).getParent());
        // Every sibling directory of the portal is taken as a plugin, except tunnel-web and the
        // portal itself; plain files are ignored. A null listing from list() would throw here.
        for (String filename : deployDir.list()) {
            String path = deployDir + "/" + filename;
            File pluginFile = new File(path);

            if (!filename.equals("tunnel-web")
                 && !filename.equals(portalDirName)
            && pluginFile.isDirectory()) {
                addPlugin(currentPluginList, path, null);
            }
        }
    }

    /**
     * The file which contains the patcher properties.
     * @return the file containing the patching properties.
     */
    private static File getPatcherPropertiesFile() {
        // the portal dir contains the patcher properties file
        return new File(ConfigReader.getPortalDir()
                + "/WEB-INF/" + "lib/portal-impl.jar/patcher.properties");
    }

    /**
     * Determine if this path should be excluded from the
     * plugin discovery process.
     *
     * @param path The path of the plugin.
     * @return The decision if the plugin should be excluded or not.
     */
    private static boolean isExcludedPath(final String path) {
        String excluded = ConfigReader.getProperty(
                "plugin.exclude.paths");
        if (PluginUtils.isBlank(excluded)) {
            return false;
        }

        String[] excludedPaths = excluded.split(",");

        File pluginDir = new File(path);
        for (String p : excludedPaths) {
            try {
                File excludedPath = new File(p);
                // Paths are compared by canonical form, so relative paths and symlinks match their
                // resolved targets. A path that cannot be canonicalised is logged and treated as
                // not excluded.
                if (!pluginDir.getCanonicalPath().equals(
                        excludedPath.getCanonicalPath())) {
                    continue;
                }
                return true;
            } catch (IOException e) {
            	  LOG.debug(e);
            }

        }

        return false;
    }

    /**
     * Loads the patcher properties.
     * @return the properties.
     */
    private Properties loadPatcherProperties() {
        File propertiesFile = getPatcherPropertiesFile();

        Properties props = new Properties();
        // A missing file yields empty properties. A read error is logged and passed on, so empty
        // properties are never stored over the recorded ones.
        if (!propertiesFile.exists()) {
            return props;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(propertiesFile);
            props.load(fis);
        } catch (Exception e) {
            LOG.error(e);
            throw sneakyThrow(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                      LOG.error(e);
                }
            }
        }

        return props;
    }

    /**
     * Write the manifest attributes to the manifest file.
     *
     * @param attributes The attributes to set.
     */
    private static void writeManifestAttributes(final Map attributes) {
        try {
            String manifestPath = ConfigReader.getPortalDir()
            		  + "/WEB-INF/lib/portal-impl.jar"
            		  + "/META-INF/MANIFEST.MF";

            StringBuilder compName = new StringBuilder();
            compName.append(new File(ConfigReader.getPortalDir()
                      + "//WEB-INF/patching-backup.zip").getAbsolutePath());
            compName.append("/");
            compName.append("WAR_PATH");
            compName.append("/");
            compName.append("WEB-INF/lib/portal-impl.jar");
            compName.append("/");
            compName.append("META-INF/MANIFEST.MF");

            File backupTo = new File(compName.toString());
            // The original manifest is backed up only once, so later runs never overwrite the
            // first saved copy.
            if (!backupTo.exists()) {
                backupTo.getParentFile().mkdirs();
                backupTo.copyFrom(new File(manifestPath));
            }

            // read the manifest
            FileInputStream mis = null;
            FileOutputStream fos = null;
            try {
                mis = new FileInputStream(new File(manifestPath));
                Manifest mf = new Manifest(mis);
                // The stream is closed early so the same file can be reopened for writing. The
                // finally block closes it a second time.
                mis.close();
                for (Object key : attributes.keySet()) {
                    String name = (String) key;
                    mf.getMainAttributes().putValue(name,
                            (String) attributes.get(name));
                }

                fos = new FileOutputStream(new File(manifestPath));
                mf.write(fos);
                fos.close();
            } finally {
                if (mis != null) {
                    mis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Store patcher properties both in the portal-service.jar and in the
     * portal-impl.jar/patcher.properties.
     * @param props the properties to set.
     */
    private void storePatcherProperties(final Properties props) {
        // Store it in portal-impl.jar/patcher.properties
        storePropertiesToFile(props,
                getPatcherPropertiesFile());

        // Store it in portal-service.jar/patcher-service.properties
        storePropertiesToFile(props,
                new File(ConfigReader.getLibDir()
                        + "portal-service.jar/patcher-service.properties"));
    }

    /**
     * Stores properties to file.
     * @param properties the properties to store
     * @param target the target file
     */
    private static void storePropertiesToFile(final Properties properties,
            final File target) {
        try {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(target);
                properties.store(fos, "");
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     * @param thrown the throwable to rethrow
     * @return never returns normally
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            final Throwable thrown) throws T {
        // Relies on erasure: the cast to T is unchecked and never performed at run time, so any
        // Throwable, checked or not, leaves here unchanged. Callers write "throw sneakyThrow(e)"
        // only so the compiler sees the branch end; the returned value is never produced.
        throw (T) thrown;
    }


    /** Let's output a message. */
    private static Logger LOG = Logger.getLogger(
    			PatchManager.class);

    /** The standard path resolver of the portal. */
    private static ExclusionFilter pathResolver = new DefaultExclusionFilter();

    /** Jdk version. */
    private String jdkVersion;

    /** Attributes. Found in MANIFEST.MF. */
    private Map manifestAttributes;

    /** The product version from the manifest. */
    private String productVersion;

    /** Plugins. Found in webapps. */
    private PluginPackage[] plugins;

    /** The path what is set in the configuration as tunnel-web path. */
    private String tunnelWebPath;

    /** Flag to store if the tunnel web path has been checked or not. */
    private boolean tunnelWebChecked = false;
}
