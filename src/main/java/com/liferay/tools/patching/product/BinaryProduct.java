/*
 * Reads the portal's build number, version, fixed issues and installed patches from the
 * portal-impl.jar manifest, and installs, applies, reverts and restores patches on the portal web
 * application and its deployed plugins. Installation groups patches by target, either the portal
 * or one plugin. For each group it backs up and writes files through a PathTranslator, then
 * records the result in patcher.properties and, before Liferay 7, in jar manifests. Archives are
 * read and written through TrueVFS, so the install, apply and revert methods call TVFS.umount to
 * commit changes before properties are written and again in their finally blocks. The plugin list,
 * installed patches and tunnel-web lookup are cached on the instance after first use, while the
 * portal path translator and TrueVFS archive detection are static and shared.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Collision;
import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.DeleteFileEntry;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.actions.AutoDiscoveryAction;
import com.liferay.tools.patching.comparator.PluginComparator;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.exceptions.DeploymentValidationException;
import com.liferay.tools.patching.kernel.StringBundler;
import com.liferay.tools.patching.modules.ModuleIndexValidator;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.PluginDependencyUtil;
import com.liferay.tools.patching.util.PluginUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.PropertiesUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TConfig;
import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;
import net.java.truevfs.access.TFileOutputStream;
import net.java.truevfs.access.TVFS;
import net.java.truevfs.comp.zipdriver.JarDriver;
import net.java.truevfs.comp.zipdriver.ZipDriver;

import org.apache.log4j.Logger;

public class BinaryProduct extends BaseProduct {

	/**
	 * @throws ConfigurationException
	 */
	public BinaryProduct() throws ConfigurationException {
		// Defaults to checking the OSGi module directories, which only has an effect when the
		// manifest identifies Liferay 7.
		this(true);
	}

	/**
	 * @throws ConfigurationException
	 */
	public BinaryProduct(boolean verifyOSGiDependencies) throws ConfigurationException {
		try {
			// The manifest is addressed inside portal-impl.jar as a path, so TrueVFS must treat
			// the jar as a directory; its absence means the configured war path is wrong.
			TFile manifestFile = new TFile(Configuration.getWarPath() + "/WEB-INF/lib/portal-impl.jar/META-INF/MANIFEST.MF");
			if (!manifestFile.exists()) {
				throw new ConfigurationException("Couldn't find the portal-impl.jar. Please check the configuration or delete the existing configuration and run auto-discovery again.");
			}
			TFile portalServiceJar = new PTFile(Configuration.getGlobalLibPath() + "/portal-service.jar").getFile();
			TFile portalKernelJar = new PTFile(Configuration.getGlobalLibPath() + "/portal-kernel.jar").getFile();
			// Only one of the two global jars has to be present, so the check fails only when both
			// are missing.
			if (!portalServiceJar.exists() && !portalKernelJar.exists()) {
				throw new ConfigurationException("Couldn't find either portal-service.jar or portal-kernel.jar. Please check the configuration or delete the existing configuration and run auto-discovery again.");
			}
			
			_manifest = FileUtil.getManifestMap(manifestFile);

			// The parent build number wins when present; the plain build number is only the
			// fallback, and having neither is a configuration error.
			String mfBuildNumber =  _manifest.get(LIFERAY_PARENT_BUILD_NUMBER_KEY);
			if (StringUtil.isNull(mfBuildNumber)) {
				mfBuildNumber =  _manifest.get(LIFERAY_BUILD_NUMBER_KEY);
			}

			_version =  _manifest.get(LIFERAY_VERSION_KEY);

			if (StringUtil.isNull(mfBuildNumber)) {
				throw new ConfigurationException("Unknown product version.");
			}

			buildNumber = mfBuildNumber;
			
			// Order matters: archive detection must include lpkg before any module paths are read,
			// and the default directories must be filled in before they are verified.
			if (verifyOSGiDependencies && isLiferay7()) {
				_setLPKGArchiveDetection();
				_setupDefaultModuleDirectories();
				_verifyModuleDirectories();
			}
		}
		catch (ConfigurationException ce) {
			throw ce;
		}
		catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	public void applyPatch(Patch patch) throws Exception {
		try {
			// Applies a single patch without taking a backup (the last argument of _installPatches
			// is false), so no rollback is attempted on failure.
			Patch[] patches = new Patch[] { patch };

			PTFile.setFullFileReplacements(
				PatchUtil.getFullFileReplacements(patches, true));

			String warPath = Configuration.getWarPath();

			PathTranslator pathTranslator =
				BinaryProduct._portalPathTranslator;

			_installPatches(null, warPath, patches, pathTranslator, false);

			if (firstModification) {
				OutputUtil.ready();
			}

			OutputUtil.printDisclaimers();

			// Commits the archive changes made during installation before the properties file
			// inside a jar is written.
			TVFS.umount();

			// Unlike installPatches, the properties written here merge the new patch with the
			// issues and patches already recorded in the manifest.
			Properties props = _createApplyPatchingProperties(
				patches, PatchUtil.getFixedIssues(patches));

			writePatcherProperties(props);
		}
		catch (Exception e) {
			_log.error(
				"Problem occurred during installation. " +
					"Please restore from backup.");

			_log.debug(e, e);

			TVFS.umount();

			throw e;
		}
		finally {
			TVFS.umount();
		}
	}

	@Override
	public String getBackupFilename(String id, String file) {
		StringBuffer fullPath = new StringBuffer(9);
		fullPath.append(Configuration.getWarPath());
		fullPath.append("/");

		fullPath.append("WEB-INF/");
		fullPath.append("/");

		fullPath.append("patching-backup");

		if (!StringUtil.isNull(id)) {
			fullPath.append("-");
			fullPath.append(id);
		}

		fullPath.append(".zip");
		fullPath.append("/");
		fullPath.append(file);

		return fullPath.toString();
	}

	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	public Collision[] getCollisions(
		Patch[] patches, Map<String, FileInfo> filesToInstall) {

		// Liferay 7 checks fragment bundles' custom JSPs; older versions check hook JSPs and ext
		// changes of the deployed plugins.
		if (isLiferay7()) {
			return _getCollisions7x(filesToInstall);
		}

		return _getCollisions62x(filesToInstall);
	}

	@Override
	public String[] getFixedIssues() throws Exception {
		// The manifest value is comma separated; an absent or empty value yields an empty array
		// rather than null.
		String fixedIssuesValue = _manifest.get(LIFERAY_FIXED_ISSUES_KEY);
		
		if (StringUtil.isNull(fixedIssuesValue)) {
			return new String[0];
		}

		return fixedIssuesValue.split(",");
	}

	public Map<String, FileInfo> getFixesToInstall(Patch[] patches)
		throws Exception {

		// LinkedHashMap keeps the patches in the given order, which the inherited
		// getFixesToInstall receives unchanged.
		Map<Patch, List<String>> fixes = new LinkedHashMap<Patch,
			List<String>>();

		for (Patch patch : patches) {
			fixes.put(patch, patch.getFiles(this));
		}

		return getFixesToInstall(
			Configuration.getWarPath(), fixes, BinaryProduct
				._portalPathTranslator);
	}

	@Override
	public String getInstallationFolderInPatch() {
		// Patch archives keep portal files under "binaries" for Liferay 7 and under a JDK folder
		// such as "jdk6" for older versions.
		if (isLiferay7()) {
			return "binaries";
		}

		return getJDKVersion();
	}

	@Override
	public String[] getInstalledPatches() throws Exception {
		// Cached in the inherited installedPatches field after the first call, so patches
		// installed later in the same run are not reflected here.
		if (installedPatches != null) {
			return installedPatches;
		}

		SortedSet<String> installedPatchSet = new TreeSet<String>();
		String patchList = _manifest.get(LIFERAY_INSTALLED_PATCHES_KEY);
		
		if (!StringUtil.isNull(patchList)) {
			// The manifest lists installed patches separated by spaces, matching
			// _getManifestAttributes; the properties files use commas instead.
			String[] portalPatches = patchList.split(" ");

			installedPatchSet.addAll(Arrays.asList(portalPatches));
		}

		// Each plugin keeps its own installed-patch list under its WEB-INF folder; the TreeSet
		// merges these with the portal's list and removes duplicates, keeping the result sorted.
		for (Plugin plugin : listPlugins()) {
			String[] pluginInstalled = getInstalledPatches(
				plugin.getPath() + "/WEB-INF/");

			installedPatchSet.addAll(Arrays.asList(pluginInstalled));
		}

		installedPatches = installedPatchSet.toArray(
			new String[installedPatchSet.size()]);

		return installedPatches;
	}

	public String getJDKVersion() {
		// Falls back to "jdk6" unless setJDKVersion stored "jdk5".
		return _jdkVersion == null ? "jdk6" : _jdkVersion;
	}

	public TFile getPatcherPropertiesFile() {
		TFile propertiesFile = null;

		// Liferay 7 keeps patch info in a separate portal-impl-patch-info.jar, while older
		// versions write it inside portal-impl.jar itself.
		if (isLiferay7()) {
			propertiesFile = new TFile(
					new StringBuilder().append(Configuration.getWarPath())
							.append("WEB-INF/lib/portal-impl-patch-info.jar/")
							.append(PATCHING_INFO_FILE)
							.toString());
		}
		else {
			propertiesFile = new PTFile(
					new StringBuilder().append(Configuration.getWarPath())
							.append("WEB-INF/lib/portal-impl.jar/")
							.append(PATCHING_INFO_FILE)
							.toString())
					.getFile();
		}

		return propertiesFile;
	}

	public TFile getPatcherPropertiesFileService() {
		// Only used before Liferay 7, where writePatcherProperties writes a second copy into
		// portal-service.jar.
		return new PTFile(
			new StringBuilder().append(Configuration.getGlobalLibPath())
				.append("portal-service.jar/")
				.append(PATCHING_INFO_FILE_SERVICE).toString()).getFile();
	}

	@Override
	public String getPatchHistoryFilePath() {
		return new StringBuilder().append(Configuration.getWarPath())
			.append("/WEB-INF/")
			.append("patching-history.txt").toString();
	}

	@Override
	public String getPatchLevelBackupFilename(String file) {
		// A null or empty file returns the archive path itself, which restorePatchLevel and
		// installPatches use to locate or test the whole backup.
		StringBuffer fullPath = new StringBuffer(4);
		fullPath.append(Configuration.getWarPath());
		fullPath.append("/WEB-INF/patch-level-backup.zip");

		if (!StringUtil.isNull(file)) {
			fullPath.append("/");
			fullPath.append(file);
		}

		return fullPath.toString();
	}

	@Override
	public String getProductType() {
		return "binary";
	}

	public TFile getSeparatedXMLFile() {
		// With an empty id and file the backup path ends in "patching-backup.zip/", whose parent
		// is the WEB-INF folder, so the XML sits beside the backup archive.
		TFile backupPath = new TFile(getBackupFilename("", "")).getParentFile();

		String patchingSeparatedPath =  new StringBuilder().append(backupPath.getCanOrAbsPath()).append("/").append("patching-separated.xml").toString();

		return new PTFile(
			patchingSeparatedPath).getFile();
	}

	@Override
	public String getVersion() {
		return _version;
	}

	@Override
	public void installPatches(Patch[] allPatches) throws Exception {
		// An empty Command means no keywords are set, so deployment validation follows the
		// configuration alone.
		installPatches(allPatches, new Command(new String[0]));
	}

	public void installPatches(Patch[] allPatches, Command command) throws Exception {
		try {
			// Every patch group installed below shares this replacement set, because it is
			// computed once from all patches.
			PTFile.setFullFileReplacements(
				PatchUtil.getFullFileReplacements(allPatches, true));

			// Stays null for every group, so the backups are stored under the default id.
			String backupId = null;

			Map<String, SortedSet<Patch>> patchesByPlugin =
				PatchUtil.getPatchesByPlugin(allPatches, listPlugins());

			for (String pluginId : patchesByPlugin.keySet()) {
				String warPath = Configuration.getWarPath();

				SortedSet<Patch> patchSet = patchesByPlugin.get(pluginId);

				Patch[] patches = patchSet.toArray(new Patch[patchSet.size()]);

				boolean portal = PluginUtil.isPortal(pluginId);

				Plugin plugin = null;

				PathTranslator pathTranslator =
					BinaryProduct._portalPathTranslator;

				// A plugin group writes into that plugin's own folder through its own translator;
				// an id that no longer matches a discovered plugin is skipped silently.
				if (!portal) {
					plugin = PluginUtil.getPluginById(
						pluginId, listPlugins());

					if (plugin == null) {
						continue;
					}

					warPath = plugin.getPath();

					pathTranslator = new PluginPathTranslator(warPath);
				}

				PluginDependency[] pluginDependencies =
					PatchUtil.getPluginDependencies(patches);

				Map<String, FileInfo> fixesToInstall = _installPatches(
					backupId, warPath, patches, pathTranslator, true);

				if (firstModification) {
					OutputUtil.ready();
				}
				// Before Liferay 7 the manifests of plugin dependency jars get a checksum of the
				// patched files.
				if (!isLiferay7())
					setPluginDependencyManifestAttributes(
						patches, pluginDependencies);

				OutputUtil.printDisclaimers();

				Set<String> newFiles = PatchUtil.prepareNewFiles(fixesToInstall);

				// The list of newly created files and the dependency XML are stored in the backup
				// so that a revert can remove or restore them.
				addBackupFile(newFiles, backupId, "new_files.list");

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				PluginDependencyUtil.toXml(pluginDependencies, bos);

				addBackupFile(
					bos.toByteArray(), "deps",
					"plugin_dependencies.xml");

				// Commits pending archive writes so the validator reads the patched files and not
				// cached state.
				TVFS.umount();

				try {
					// Validation is skipped by the "-validation=off" keyword or when the target
					// platform indexer is disabled; validateDeployment also runs at most once per
					// instance.
					if (!command.isSetKeyword("-validation=off") && Configuration.isTargetPlatformIndexerEnabled()) {
						boolean noFail = true;
						validateDeployment(noFail || command.isSetKeyword("-validation=no-fail"));
					}
				} catch (DeploymentValidationException dve) {
					_log.error("Deployment was unsuccessful.");
					throw dve;
				}

				// The portal records patches in patcher.properties (and before Liferay 7 in the
				// portal-impl manifest); a plugin records them in its own WEB-INF list.
				if (portal) {
					if (!isLiferay7()) {
						_setManifestAttributes(
							_getManifestAttributes(patches),
							PatcherConstants.PORTALIMPL_MANIFEST_FILE_NAME);
					}

					// These properties replace the previous record with exactly the patches of
					// this group rather than merging with earlier ones.
					Properties props = _createPatchingProperties(
						patches, PatchUtil.getFixedIssues(patches));

					writePatcherProperties(props);
				}
				else {
					setInstalledPatches(warPath + "/WEB-INF/", patches);
				}
			}
		}
		catch (Exception e) {
			_log.error(
				"Problem occurred during installation. Rolling back...");

			_log.debug(e, e);

			TVFS.umount();

			// Rolls back every group, including ones that finished before the failure, from the
			// backup archives.
			revertPatches();

			// Only a validation failure restores the saved patch level; restorePatchLevel
			// reinstalls through installPatches, where validation no longer runs because
			// validateDeployment has already cleared its flag.
			if (e instanceof DeploymentValidationException) {
				TFile backupPatchArchive = new TFile(getPatchLevelBackupFilename(""));

				if (backupPatchArchive.exists()) {
					_log.warn("Restoring the previous patch level...");
					restorePatchLevel();
				}
				else {
					_log.debug("There is no patch backup to be restored.");
				}
			}

			throw e;
		}
		finally {
			TVFS.umount();
		}
	}

	public boolean isSeparated() {
		return getSeparatedXMLFile().exists();
	}

	@Override
	public boolean isTunnelWebConfigured() {
		// The lookup runs once per instance; the result, possibly null, is also pushed to the
		// static BinaryPathTranslator so path translation uses it.
		if (!_tunnelWebTested) {
			_tunnelWebPath = _findTunnelWeb();
			_tunnelWebTested = true;

			BinaryPathTranslator.setTunnelWebPath(_tunnelWebPath);
		}

		if (_tunnelWebPath == null) {
			return false;
		}

		return true;
	}

	public FragmentBundlePlugin[] listFragmentBundles() throws IOException {
		List<Plugin> plugins = new ArrayList<Plugin>();

		// The global archive detector is replaced only while the module attributes are read and is
		// restored in finally, even when reading fails.
		TArchiveDetector defaultAD = TConfig.current().getArchiveDetector();

		try {
			TArchiveDetector lpkgArchiveDetector = new TArchiveDetector(
				"lpkg", new ZipDriver());

			FileUtil.changeArchiveDetector(lpkgArchiveDetector);

			Map<String, Attributes> moduleAttributes =
				ProductUtil.getModuleAttributes();

			for (Map.Entry<String, Attributes> attributes :
					moduleAttributes.entrySet()) {

				// Only modules whose manifest has a Fragment-Host attribute count as fragment
				// bundles.
				if (attributes.getValue().getValue("Fragment-Host") != null) {
					plugins.add(
						new FragmentBundlePlugin(
							this, attributes.getKey(), attributes.getValue()));
				}
			}
		}
		finally {
			FileUtil.changeArchiveDetector(defaultAD);
		}

		return plugins.toArray(new FragmentBundlePlugin[0]);
	}

	@Override
	public ExtHookPlugin[] listPlugins() {
		// Discovery runs once; later calls, even after configuration changes, return the cached
		// array.
		if (_plugins != null) {
			return _plugins;
		}

		// The comparator decides which plugins count as duplicates in this set, and _addPlugin
		// also rejects a second plugin with the same module id.
		SortedSet<Plugin> plugins = new TreeSet<Plugin>(new PluginComparator());

		String discoveryMethod = Configuration.getProperty(
			"plugin.discovery.method");

		// A missing or empty method and "auto-discovery" both scan folders; "both" scans folders
		// first, so a folder plugin wins over a manual entry with the same module id.
		if (!StringUtil.isNull(discoveryMethod) &&
			!discoveryMethod.equals("auto-discovery")) {

			if (discoveryMethod.equals("manual")) {
				_discoverPluginsByManualConfig(plugins);
			}
			else if (discoveryMethod.equals("both")) {
				_discoverPluginsByPath(plugins);
				_discoverPluginsByManualConfig(plugins);
			}
			else {
				// An unknown method leaves the set empty, and that empty array is cached like any
				// other result.
				_log.error(
					"Unknown plugin discovery method: '" + discoveryMethod +
						"'. Plugins won\'t be loaded. " +
							"Please check the " + "plugin.discovery.method" +
								" value in the configuration.");
			}
		}
		else {
			_discoverPluginsByPath(plugins);
		}

		_plugins = new ExtHookPlugin[plugins.size()];

		plugins.toArray(_plugins);

		StringBuffer sb = new StringBuffer();

		for (ExtHookPlugin plugin : _plugins) {
			sb.append(plugin.getModuleId());
			sb.append(" ");
		}

		_log.debug("Discovered plugin ids: " + sb);

		return _plugins;
	}

	public Properties readPatcherProperties() {
		TFile propertiesFile = getPatcherPropertiesFile();

		return PropertiesUtil.readProperties(propertiesFile);
	}

	@Override
	public void revertPatches() throws Exception {
		try {
			// Uses the replacement set recorded in the backup, not one computed from patches.
			PTFile.setFullFileReplacements(
				getBackupFullFileReplacements());

			// Called for its side effect of giving BinaryPathTranslator the tunnel-web path before
			// backup paths are translated.
			isTunnelWebConfigured();

			// Progress is sized from the whole backup so the portal and all plugin reverts share
			// one percentage bar.
			OutputUtil.initPercentage("Cleaning up: " , readBackupSize(null));

			revertFilesInFolder(
				new TFile(Configuration.getWarPath()).getCanonicalPath(),
				new TFile(
					new StringBuilder().append(Configuration.getWarPath())
						.append("/").append(BACKUP_ARCHIVE_PATH).toString()).getCanonicalPath(),
				BinaryProduct._portalPathTranslator);

			for (Plugin plugin : listPlugins()) {
				PathTranslator pluginPathTranslator =
					new PluginPathTranslator(plugin.getPath());

				revertFilesInFolder(
					plugin.getPath(),
					new StringBuilder().append(plugin.getPath()).append("/")
						.append(BACKUP_ARCHIVE_PATH).toString(),
					pluginPathTranslator);

				// Deleting the plugin's installed-patch list makes getInstalledPatches stop
				// reporting patches for that plugin.
				TFile installedPatchesFile = new PTFile(new StringBuilder()
					.append(plugin.getPath()).append("/WEB-INF/")
					.append("/patching-installed-patches.txt").toString()).getFile();

				if (installedPatchesFile.exists()) {
					FileUtil.delete(installedPatchesFile);
				}
			}

			OutputUtil.ready();

			// An empty patch and issue list resets the recorded state to unpatched while keeping
			// the basic tool values.
			Properties props = _createPatchingProperties(new Patch[0],
				new String[0]);

			writePatcherProperties(props);
		}
		finally {
			TVFS.umount();
		}
	}

	public void setJDKVersion(String jdkVersion) {
		// Only "jdk5" is stored; null, empty and "jdk6" are ignored silently, and any other value
		// is ignored with a debug message.
		if ("jdk5".equals(jdkVersion)) {
			_jdkVersion = jdkVersion;
		}
		else if (!StringUtil.isNull(jdkVersion) && !"jdk6".equals(jdkVersion)) {
			_log.debug(
				"jdk.version property is obsolete and should only be used " +
				"to force jdk5 support in old portal versions. Ignoring " +
				"current setting.");
		}
	}

	public void setPluginDependencyManifestAttributes(
		Patch[] patches, PluginDependency[] pluginDependencies)
		throws Exception {

		// Keys are "<installation folder>/<portal path>" filters built in
		// _getPluginDependencyCheckSums, so each dependency gets one combined checksum.
		Map<String, String>
			pluginDependencyCheckSums = _getPluginDependencyCheckSums(
				patches, pluginDependencies);

		for (Map.Entry<String, String> pluginDependency :
				pluginDependencyCheckSums.entrySet()) {

			Map<String, String> attribute = new HashMap<String, String>();

			attribute.put(CHECKSUM, pluginDependency.getValue());

			// Length of the "<installation folder>/WAR_PATH" prefix; with "jdk6" that is
			// "jdk6/WAR_PATH", 13 characters, and cutting it from the key leaves the path relative
			// to the war.
			int offset = new StringBuilder().append(getInstallationFolderInPatch())
				.append("/").append("WAR_PATH").toString().length();

			String dependencyManifestPath1 = StringUtil.pathNormalizeToUnix(
				Configuration.getWarPath() + pluginDependency.getKey(
				).substring(offset) + "/META-INF/MANIFEST.MF");

			// The second path keeps only the last path segment, so the jar's copy in the portal's
			// WEB-INF/lib gets the same checksum.
			int pos = pluginDependency.getKey().lastIndexOf("/");

			String dependencyManifestPath2 =
				StringUtil.pathNormalizeToUnix(
					Configuration.getWarPath() + "/WEB-INF/lib" +
						pluginDependency.getKey().substring(pos) +
							"/META-INF/MANIFEST.MF");

			_setManifestAttributes(attribute, dependencyManifestPath1);
			_setManifestAttributes(attribute, dependencyManifestPath2);
		}
	}

	public void updatePatcherProperties(boolean removePatchDir)
		throws IOException {

		// Reads the current file so that fixed issues and installed patches are kept while the
		// tool values are refreshed.
		Properties properties = readPatcherProperties();

		_addBasicPatchingPropertiesValues(properties);

		if (removePatchDir) {
			properties.remove("patch.directory");
		}

		writePatcherProperties(properties);
	}

	public void updateUtils(PluginDependency[] pluginDependencies)
		throws Exception {

		boolean pluginsNeedUpdate = false;

		// "notify" (the default) only checks and tells the user, "true" updates the plugins, and
		// any other value skips plugin checks.
		String autoUpdatePlugins = Configuration.getProperty(
			"auto.update.plugins", "notify");

		boolean checkPluginUpdates = false;
		boolean forcePluginUpdates = false;

		if (autoUpdatePlugins.equals("notify")) {
			checkPluginUpdates = true;
		}
		else if (autoUpdatePlugins.equals("true")) {
			checkPluginUpdates = true;
			forcePluginUpdates = true;
		}

		if (checkPluginUpdates) {
			if (forcePluginUpdates) {
				_log.info("Updating plugin libraries.");

				updateUtils(pluginDependencies, false);
			}
			else {
				pluginsNeedUpdate = updateUtils(pluginDependencies, true);
			}
		}

		if (pluginsNeedUpdate) {
			_log.info(
				"Some of the plugins has an outdated version of the patched " +
				"libraries. Please run the patching-tool with the " +
				"update-plugins parameter to update the libraries in the " +
				"deployed plugins.");
		}
	}

	public boolean updateUtils(
			PluginDependency[] pluginDependencies, boolean dryRun)
		throws Exception {

		// An empty replacement set makes plugin and portal files resolve to their plain paths
		// during the comparison.
		PTFile.setFullFileReplacements(Collections.emptySet());

		boolean changed = false;

		for (ExtHookPlugin plugin : listPlugins()) {
			String[] depJars = plugin.getPluginPackage().
				getPortalDependencyJars();
			String[] depTlds = plugin.getPluginPackage().
				getPortalDependencyTlds();

			// Sorted because Arrays.binarySearch below only gives correct results on sorted
			// arrays.
			Arrays.sort(depJars);
			Arrays.sort(depTlds);

			for (PluginDependency pluginDependency : pluginDependencies) {
				boolean add = false;

				// Dependencies marked auto are checked for every plugin; others only for plugins
				// that declare the jar or TLD by name.
				if (pluginDependency.isAuto()) {
					add = true;
				}
				else if (Arrays.binarySearch(
							depJars, pluginDependency.getName()) >= 0 ||
						Arrays.binarySearch(
							depTlds, pluginDependency.getName()) >= 0) {

					add = true;
				}

				if (add &&
					_updatePluginFile(plugin, pluginDependency, dryRun)) {

					changed = true;

					// A dry run only needs to know whether any file is outdated, so it stops at
					// the first difference.
					if (dryRun) {
						return changed;
					}
				}
			}
		}

		return changed;
	}

	public void writePatcherProperties(Properties props) throws IOException {
		// Both writes get the same properties, so the two files stay in step before Liferay 7.
		_writePatcherProperties(props, getPatcherPropertiesFile());

		if (!isLiferay7()) {
			_writePatcherProperties(props, getPatcherPropertiesFileService());
		}
	}

	protected void restorePatchLevel() throws Exception {
		// Patches are read from the patch-level backup archive as if it were a patches folder.
		String backupArchivePath = getPatchLevelBackupFilename("");

		Patch[] patches = PatchUtil.getPatchList(
			PatchUtil.getAvailablePatches(backupArchivePath + "/", this));

		if (patches.length > 0)
			_log.info("Patch level backup contains the following patches: " + StringUtil.merge(patches, ", "));

		// Verified against this product's type before reinstalling, so the restore fails early
		// rather than installing mismatched patches.
		PatchUtil.verifyPatches(patches, getProductType());

		installPatches(patches);

		PatchUtil.logPatchLevel(patches, getPatchHistoryFilePath());
	}

	protected void validateDeployment(boolean noFail) throws DeploymentValidationException {
		// The flag is cleared before validating, so a failed validation is not repeated during the
		// restore that follows it.
		if (!isLiferay7() || !_deploymentValidationRequired)
			return;

		// run only once during the processing

		_deploymentValidationRequired = false;

		ModuleIndexValidator miv = new ModuleIndexValidator();

		try {
			miv.doValidation();
		}
		catch(ConfigurationException ce) {
			_log.error(ce);
		}

		if (!miv.isSuccessValidation()) {
			// With noFail true the failure is only logged and installation continues.
			if (!noFail) {
				throw new DeploymentValidationException("Deployment validation failed!");
			}

			_log.warn("Deployment validation failed, but ignored!");
			_log.info("Please review the logs for more information.");
		}
	}

	private void _addBasicPatchingPropertiesValues(Properties props) {
		// These three values are written by every properties writer in this class, and
		// updatePatcherProperties refreshes them.
		props.setProperty(
			"patch.directory", Configuration.getPatchesFolder());
		props.setProperty(
			"patching.tool.version",
			String.valueOf(PatchUtil.getPatchingToolVersion()));
		props.setProperty(
			"patching.tool.version.display.name",
			String.valueOf(PatchUtil.getPatchingToolVersionDisplayName()));
	}

	private void _addBundlePathToMap(
		Map<String, String> bundlePathMap, String file, FileInfo fileInfo) {

		try {
			// The bnd.bnd file is read in Java properties syntax to get its Bundle-SymbolicName.
			Properties prop = new Properties();

			try (TFileInputStream inputStream = new TFileInputStream(
					fileInfo.getPatchFile())) {

				prop.load(inputStream);
			}

			String bundleName =
				prop.getProperty("Bundle-SymbolicName");

			// The module's source path is the folder holding bnd.bnd; for
			// "modules/apps/foo/bnd.bnd" the map gets "modules/apps/foo", with backslashes turned
			// into slashes.
			String moduleSourcePath = new TFile(
				file).getParent().replaceAll("\\\\", "/");

			bundlePathMap.put(bundleName, moduleSourcePath);
		}
		catch (IOException ioe) {
			_log.debug(ioe);
		}
	}

	private void _addPlugin(
		SortedSet<Plugin> plugins, String path, String pluginId) {

		try {
			// The exclusion check runs before the plugin object is built, so excluded folders are
			// never opened.
			if (_isPluginPathExcluded(path)) {
				return;
			}

			ExtHookPlugin plugin = new ExtHookPlugin(
				this, path, pluginId);

			// A module id starting with "liferay/core-plugins" marks a folder that holds another
			// portal core, not a plugin.
			if (_isPluginModuleIdExcluded(plugin.getModuleId())) {
				_log.debug(plugin.getPath() +
					" is discarded from plugins as it contains another portal core beside " +
						Configuration.getWarPath());
				return;
			}

			Plugin otherPlugin = PluginUtil.getPluginById(plugin.getModuleId(), plugins);

			if (otherPlugin != null) {

				_log.debug("More plugins are using the same module id, " +
						"but the patching-tool can only handle one instance of the same plugin. " +
						"Please edit the configuration to exclude one of the plugins and use profiles.");
				_log.debug("Problematic paths: " + otherPlugin.getPath() + "," + plugin.getPath());
				_log.debug(plugin.getPath() + " is discarded.");

				return;
			}

			plugins.add(plugin);
		}
		catch (Exception e) {
			_log.debug("Skipping the " + FileUtil.getFileName(path) +
				" due to problem: " + e.getMessage());
		}
	}

	private Properties _createApplyPatchingProperties(
		Patch[] patches, String[] fixedIssues) throws Exception {

		Properties props = new Properties();

		_addBasicPatchingPropertiesValues(props);

		// HashSet unions the current manifest issues with the patch's issues, dropping duplicates
		// but not keeping order.
		Set<String> allFixedIssues = new HashSet<String>();

		allFixedIssues.addAll(Arrays.asList(getFixedIssues()));

		allFixedIssues.addAll(Arrays.asList(fixedIssues));

		props.setProperty(
			"fixed.issues",
			StringUtil.merge(
				allFixedIssues.toArray(
					new String[allFixedIssues.size()]),
				","));

		Set<String> allPatches = new HashSet<String>();

		// Merges with the installed patches from the manifest and plugins; the list is joined with
		// commas, unlike the space-separated manifest attribute.
		allPatches.addAll(Arrays.asList(getInstalledPatches()));

		for (Patch patch : patches) {
			allPatches.add(patch.toString());
		}

		props.setProperty(
			"installed.patches",
			StringUtil.merge(
				allPatches.toArray(new String[allPatches.size()]),
				","));

		OptionalInt minPatchingToolVersion = PatchUtil.getPatchingToolMinVersion(patches);
		if (minPatchingToolVersion.isPresent()) {
			props.setProperty(
				"patching.tool.min.version",
				String.valueOf(minPatchingToolVersion.getAsInt()));
		}

		// Marks the record as coming from applyPatch; the min version line below then replaces any
		// value set from the patches.
		props.setProperty("no.restore", "true");

		// Overrides any minimum version taken from the patches above

		props.setProperty("patching.tool.min.version", "2013");

		return props;
	}

	private Properties _createPatchingProperties(
		Patch[] patches, String[] fixedIssues) {

		Properties props = new Properties();

		_addBasicPatchingPropertiesValues(props);

		// With no fixed issues or patches the values become empty strings, which revertPatches
		// relies on to record an unpatched state.
		props.setProperty("fixed.issues", StringUtil.merge(fixedIssues, ","));

		props.setProperty(
			"installed.patches", StringUtil.merge(patches, ","));

		OptionalInt minPatchingToolVersion = PatchUtil.getPatchingToolMinVersion(patches);
		if (minPatchingToolVersion.isPresent()) {
			props.setProperty(
				"patching.tool.min.version",
				String.valueOf(minPatchingToolVersion.getAsInt()));
		}

		return props;
	}

	private void _discoverPluginsByManualConfig(SortedSet<Plugin> plugins) {
		String keysProperty = Configuration.getProperty("plugin.list");

		if (StringUtil.isNull(keysProperty)) {
			return;
		}

		// Each key in the comma-separated plugin.list names a plugin.<key>.path and an optional
		// plugin.<key>.id property.
		String[] keys = keysProperty.split(",");

		for (String key : keys) {
			String pathProperty = "plugin." + key + ".path";
			String path = Configuration.getProperty(pathProperty);

			String idProperty = "plugin." + key + ".id";
			String forcedId = Configuration.getProperty(idProperty);

			// An entry without a path is skipped; a missing id is passed as null.
			if  (StringUtil.isNull(path)) {
				_log.debug("Skipping plugin " + key + " as the " +
					pathProperty + " contains no value");
				continue;
			}

			_addPlugin(plugins, path, forcedId);
		}
	}

	private void _discoverPluginsByPath(SortedSet<Plugin> plugins) {
		// The default root is the folder that holds the portal war, so sibling web applications
		// are scanned as plugins.
		TFile pluginsRoot = new PTFile(new TFile(
			Configuration.getWarPath()).getParent()).getFile();

		if (isLiferay7()) {
			TFile pluginsOsgiRoot = new PTFile(
				Configuration.getOSGiBasePath().concat("war/")).getFile();

			// On Liferay 7 a non-empty osgi war/ folder replaces the default root.
			if (FileUtil.folderExists(pluginsOsgiRoot) &&
				!FileUtil.isEmptyDirectory(pluginsOsgiRoot)) {

				pluginsRoot = new PTFile(pluginsOsgiRoot).getFile();
			}
		}

		String pluginsPath = Configuration.getPluginsPath();

		// An existing plugins.path overrides both defaults; a missing one only logs a warning and
		// keeps the earlier root.
		if (!StringUtil.isNull(pluginsPath)) {
			if (FileUtil.folderExists(pluginsPath)) {
				pluginsRoot = new PTFile(pluginsPath).getFile();
			}
			else {
				_log.warn("The specified \'plugins.path\' directory doesn't exist: " + pluginsPath);
			}
		}

		String portalFolder = StringUtil.getLastFolderName(
							Configuration.getWarPath());

		for (String folder : pluginsRoot.list()) {
			String folderPath = pluginsRoot + "/" + folder;

			TFile pluginFolder = new PTFile(folderPath).getFile();

			// The portal's own folder and tunnel-web are not plugins, and plain files in the root
			// are ignored.
			if (folder.equals("tunnel-web") || folder.equals(portalFolder)) {
				continue;
			}

			if (pluginFolder.isDirectory()) {
				_addPlugin(plugins, folderPath, null);
			}
		}
	}

	private String _findTunnelWeb() {
		// Tunnel-web is only looked up for build numbers starting with "60"; other builds always
		// get null.
		if (!getBuildNumber().startsWith("60")) {
			return null;
		}

		String configFolder = Configuration.getProperty(
			"tunnel.web.path");

		//check if property set, and folder exists
		if (configFolder != null && !configFolder.equals("")) {
			if (FileUtil.folderExists(configFolder)) {
				return configFolder;
			}

			_log.debug(
				"The tunnel.web.path property in the configuration " +
				"was not set proprerly.");
			_log.debug("Couldn\'t find this folder: " + configFolder);
			return null;
		}
		else {
			//check tunnel-web source path
			configFolder = Configuration.getWarPath() +
				"/../tunnel-web/";

			if (FileUtil.folderExists(configFolder)) {
				return configFolder;
			}

			configFolder = Configuration.getWarPath() +
				"/../tunnel-web.war/";

			if (FileUtil.folderExists(configFolder)) {
				return configFolder;
			}
		}

		_log.debug(
			"Auto detection for tunnel-web has failed. " +
			"Please set the tunnel.web.path property in the configuration.");

		return null;
	}

	private Map<String, String> _getBundlePathMap(Map<String, FileInfo> filesToInstall) {
		Map<String, String> bundlePathMap = new HashMap<String, String>();

		// Entries from the mapping file come first, so a bnd.bnd found among the patch files
		// overrides the mapping for the same bundle name.
		_readModuleMappingFileToMap(bundlePathMap);

		for (String file : filesToInstall.keySet()) {
			if (!file.endsWith("bnd.bnd")) {
				continue;
			}

			FileInfo fileInfo = filesToInstall.get(file);

			_addBundlePathToMap(bundlePathMap, file, fileInfo);
		}

		return bundlePathMap;
	}

	private Collision[] _getCollisions7x(Map<String, FileInfo> filesToInstall) {
		List<Collision> collisions = new ArrayList<Collision>();

		FragmentBundlePlugin[] fragmentBundles;
		try {
			fragmentBundles = listFragmentBundles();
		}
		catch (IOException ioe) {
			// A failure to list fragment bundles reports no collisions and does not stop the
			// installation.
			_log.error("Getting collisions has failed.");
			return new Collision[0];
		}

		Map<String, String> bundlePathMap = _getBundlePathMap(filesToInstall);

		// Each custom JSP is looked up at <host bundle source path>/src/main/resources/<jsp>,
		// which is how module files are keyed in filesToInstall.
		for (FragmentBundlePlugin plugin : fragmentBundles) {
			String[] customJsps = plugin.getCustomJsps();

			for (String customJsp : customJsps) {
				String fragmentHost = plugin.getFragmentHost();
				String bundlePath = bundlePathMap.get(fragmentHost);
				String patchFile = bundlePath + "/src/main/resources/" + customJsp;

				if (filesToInstall.containsKey(patchFile)) {
					FileInfo fileInfo = filesToInstall.get(patchFile);

					Collision collision = new Collision(
						patchFile, fileInfo.getPatch(), plugin,
						Collision.TYPE_FRAGMENT_BUNDLE);

					collisions.add(collision);
				}
			}
		}

		return collisions.toArray(new Collision[collisions.size()]);
	}

	private Collision[] _getCollisions62x(Map<String, FileInfo> filesToInstall) {
		List<Collision> collisions = new ArrayList<Collision>();

		for (Plugin plugin : listPlugins()) {
			for (String customJsp : plugin.getCustomJsps()) {
				// Portal files are keyed with a "WAR_PATH/" prefix, so hook JSPs are compared
				// under the same prefix.
				String patchFile = "WAR_PATH/" + customJsp;

				if (filesToInstall.containsKey(patchFile)) {
					FileInfo fileInfo = filesToInstall.get(patchFile);

					Collision collision = new Collision(
						customJsp, fileInfo.getPatch(), plugin, Collision.TYPE_HOOK);

					collisions.add(collision);
				}
			}

			for (String extFile : plugin.getExtChanges()) {
				// Ext files are mapped to patch keys by PluginUtil.translateExtPath before the
				// lookup.
				String patchFile = PluginUtil.translateExtPath(extFile);
				if (filesToInstall.containsKey(patchFile)) {
					FileInfo fileInfo = filesToInstall.get(patchFile);

					Collision collision = new Collision(
						extFile, fileInfo.getPatch(), plugin, Collision.TYPE_EXT);

					collisions.add(collision);
				}
			}
		}


		return collisions.toArray(new Collision[collisions.size()]);
	}

	private Map<String, String> _getManifestAttributes(Patch[] patches) {
		// Issues are joined with commas and patches with spaces, the formats getFixedIssues and
		// getInstalledPatches split on.
		String fixedIssues = StringUtil.merge(PatchUtil.getFixedIssues(patches),
				",");
		String installedPatches = StringUtil.merge(patches, " ");

		Map<String, String> attributes = new HashMap<String, String>();

		attributes.put(LIFERAY_FIXED_ISSUES_KEY, fixedIssues);
		attributes.put(LIFERAY_INSTALLED_PATCHES_KEY, installedPatches);

		return attributes;
	}

	private Map<String, String> _getPluginDependencyCheckSums(
		Patch[] patches, PluginDependency[] pluginDependencies)
		throws Exception {

		Map<String, String> pluginDependencyFilesCheckSums
			= new HashMap<String, String>();

		List<String> pluginDependencyFilter = new ArrayList<String>();

		StringBundler sb = null;

		// The filter at index i belongs to dependency i, so the list index and the loop index stay
		// aligned.
		for (int i = 0; i < pluginDependencies.length; i++) {
				pluginDependencyFilter.add(getInstallationFolderInPatch() + "/" + pluginDependencies[i].getPortalPath());

				pluginDependencyFilesCheckSums.putAll(
					PatchUtil.getFileCheckSumsByFilter(
						patches, pluginDependencyFilter.get(i)));
		}

		Map<String, String> pluginDependencyCheckSums = new HashMap<String, String>();


		for (String filter : pluginDependencyFilter) {
			sb = new StringBundler();

			// Concatenates the checksums of all collected files under the filter in HashMap order
			// and hashes them with MD5; a filter with no files gets no entry.
			for (Map.Entry<String, String> entry :
						pluginDependencyFilesCheckSums.entrySet()) {

				if (entry.getKey().startsWith(filter)) {
					sb.append(entry.getValue());
				}
			}

			String concatenatedCheckSum = sb.toString();

			if (!StringUtil.isNull(concatenatedCheckSum)) {
				pluginDependencyCheckSums.put(
					filter,
					StringUtil.getHash(concatenatedCheckSum, "MD5"));
			}
		}

		return pluginDependencyCheckSums;
	}

	private TFile _getPortalDependencyJar(TFile file) throws IOException {
		String fileName = file.getName();

		// Non-jar files are compared where they are; FileUtil.getExtension returns the extension
		// with its dot here.
		if (!FileUtil.getExtension(fileName).equalsIgnoreCase(".jar")) {
			return file;
		}

		String normalizedPath = StringUtil.pathNormalizeToUnix(
			file.getCanonicalPath());

		int pos = normalizedPath.lastIndexOf("/");

		// A jar is replaced by the file of the same name in the portal's WEB-INF/lib, so
		// "/x/y/util.jar" maps to "<war>/WEB-INF/lib/util.jar".
		if (pos > -1) {
			String path = StringUtil.pathNormalizeToUnix(
				Configuration.getWarPath() + "/WEB-INF/lib" +
					normalizedPath.substring(pos));

			return new PTFile(path).getFile();
		}

		return file;
	}

	private Map<String, FileInfo> _installPatches(
			String backupId, String warPath, Patch[] patches,
			PathTranslator pathTranslator, boolean backup)
		throws Exception {

		int numberOfFiles = 0;

		Map<Patch, List<String>> filesToInstall =
			new LinkedHashMap<Patch, List<String>>();

		for (Patch patch : patches) {
			List<String> files = patch.getFiles(this);

			filesToInstall.put(patch, files);

			// Each install and each deletion is one unit of progress.
			numberOfFiles += files.size();
		}

		Map<Patch, List<String>> filesToDelete =
			new LinkedHashMap<Patch, List<String>>();

		for (Patch patch : patches) {
			List<String> files =
				patch.
					getDeletedFiles().
					stream().
					map(DeleteFileEntry::getFileName).
					collect(Collectors.toList());

			filesToDelete.put(patch, files);

			numberOfFiles += files.size();
		}

		int numberOfChanges = numberOfFiles;

		if (backup) {
			// With backup every file is backed up and then written, so 3 installs and 1 deletion
			// give 8 progress steps.
			numberOfChanges *= 2;
		}

		OutputUtil.initPercentage("Installing patches: ", numberOfChanges);

		Map<String, FileInfo> fixesToDelete = getFixesToInstall(
			warPath, filesToDelete, pathTranslator);

		// Deletions are backed up and done before installs, so a patch that deletes and adds the
		// same path ends with the new file.
		if (backup) {
			backupFiles(patches, warPath, fixesToDelete, backupId);
		}

		installFiles(warPath, fixesToDelete);

		Map<String, FileInfo> fixesToInstall = getFixesToInstall(
			warPath, filesToInstall, pathTranslator);

		if (backup) {
			backupFiles(patches, warPath, fixesToInstall, backupId);
		}

		installFiles(warPath, fixesToInstall);

		int numberOfFixes = fixesToDelete.size() + fixesToInstall.size();

		HashMap<String, FileInfo> allFixes = new HashMap<String, FileInfo>(
			numberOfFixes);

		// Install entries are put last and replace delete entries for the same path in the
		// returned map.
		allFixes.putAll(fixesToDelete);
		allFixes.putAll(fixesToInstall);

		return allFixes;
	}

	private boolean _isPluginModuleIdExcluded(String moduleId) {

		if (moduleId.startsWith("liferay/core-plugins")) {
			return true;
		}

		return false;
	}

	private boolean _isPluginPathExcluded(String path) {
		String excludedConfig = Configuration.getProperty("plugin.exclude.paths");

		if (StringUtil.isNull(excludedConfig)) {
			return false;
		}

		String[] excludedPlugins = excludedConfig.split(",");

		TFile pluginPath = new PTFile(path).getFile();

		for (String excludedPath : excludedPlugins) {
			try {
				TFile excludedFile = new PTFile(excludedPath).getFile();
				// Paths are compared in canonical form, so relative and absolute spellings of one
				// folder match; an excluded entry that fails to resolve is skipped.
				if (pluginPath.getCanonicalPath().equals(excludedFile.getCanonicalPath())) {
					return true;
				}

			}
			catch (IOException e) {
				_log.debug(e);
			}
		}

		return false;
	}

	private void _readModuleMappingFileToMap(
		Map<String, String> bundlePathMap) {

		// The relative name resolves against the process working directory.
		TFile moduleMappingFile = new TFile(MODULE_MAPPING_FILE);

		if (moduleMappingFile.exists()) {
			_log.info("Reading module mapping from " + moduleMappingFile.getAbsolutePath());
		}
		else {
			_log.info("No module-mapping.txt found in Patching Tool root folder." +
					"\nFor further details, see https://docs.example/patching-tool/module-mapping");
		}

		// A missing file still reaches readProperties; only the log message above differs between
		// the two cases.
		Properties properties =
			PropertiesUtil.readProperties(moduleMappingFile);

		for (Map.Entry<Object, Object> property : properties.entrySet()) {
			String key = property.getKey().toString();
			String value = property.getValue().toString();

			bundlePathMap.put(key, value);
		}
	}

	private boolean _safeSameFile(TFile file1, TFile file2) throws Exception {
		// The build number must be numeric here or parseInt throws; for example "6130" uses
		// FileUtil.sameFile, while "6120" and lower compare length and then checksums.
		int buildNum = Integer.parseInt(this.buildNumber);

		if (buildNum > 6120) {
			return FileUtil.sameFile(file1, file2);
		}

		if (file1.length() != file2.length()) {
			return false;
		}

		// toNonArchiveFile makes the checksum cover the raw jar bytes rather than treating the jar
		// as a directory.
		byte[] checksum1 = FileUtil.getChecksum(file1.toNonArchiveFile());
		byte[] checksum2 = FileUtil.getChecksum(file2.toNonArchiveFile());

		return Arrays.equals(checksum1, checksum2);
	}

	private void _setLPKGArchiveDetection() {
		// Starting from TArchiveDetector.NULL, only these five extensions are treated as archives,
		// for every TrueVFS access in the process.
		TConfig.current().setArchiveDetector(
			new TArchiveDetector(
				TArchiveDetector.NULL, new Object[][]
				{
					{"zip|lpkg", new ZipDriver()},
					{"ear|war|jar", new JarDriver()}
				}));

		_log.debug("Archive detection is set for the following extensions: " +
			TConfig.current().getArchiveDetector().getExtensions());
	}

	private void _setManifestAttributes(
			Map<String, String> attributes, String manifestPath)
		throws Exception {

		StringBundler sb = new StringBundler();

		// The original manifest is saved under WAR_PATH/<path relative to the war> in the backup
		// archive, so reverts restore it like any other backed-up file.
		TFile backupArchiveFile = new PTFile(new StringBuilder().append(
			Configuration.getWarPath()).append("/").append(
				BACKUP_ARCHIVE_PATH).toString()).getFile();

		sb.append(backupArchiveFile.getAbsolutePath());
		sb.append("/");
		sb.append("WAR_PATH");
		sb.append("/");

		// manifestPath must start with the war path plus one separator; for war "/opt/ROOT" and
		// "/opt/ROOT/WEB-INF/lib/x.jar/META-INF/MANIFEST.MF" this leaves
		// "WEB-INF/lib/x.jar/META-INF/MANIFEST.MF".
		sb.append(manifestPath.substring(
			Configuration.getWarPath().length() + 1));

		TFile backupFile = new PTFile(sb.toString()).getFile();

		// The copy is made only once, so repeated calls keep the first saved manifest rather than
		// an already patched one.
		if (!backupFile.exists()) {
			TFile manifestFile = new PTFile(manifestPath).getFile();

			FileUtil.copy(manifestFile, backupFile);
		}

		TFileInputStream fis = null;
		TFileOutputStream fos = null;

		try {
			fis = new TFileInputStream(new PTFile(manifestPath).getFile());

			Manifest mf = new Manifest(fis);

			// The input is closed before the same manifest is opened for writing.
			fis.close();

			// Only the given main attributes are set or overwritten; all other manifest entries
			// are written back unchanged.
			for (String attribute : attributes.keySet()) {
				mf.getMainAttributes().putValue(
					attribute, attributes.get(attribute));
			}

			fos = new TFileOutputStream(
				new PTFile(manifestPath).getFile());

			mf.write(fos);

			fos.close();
		}
		finally {
			if (fis != null) {
				fis.close();
			}

			if (fos != null) {
				fos.close();
			}
		}

	}

	private void _setupDefaultModuleDirectories() throws ConfigurationException {
		// liferay.home is required; the paths below are built by plain concatenation, so it must
		// end with a separator.
		if (Configuration.getLiferayHomePath() == null)
			throw new ConfigurationException("liferay.home property is not set in the configuration file");

		//if the OSGi base path is not specified then we try to derive it from liferay home

		if (Configuration.getOSGiBasePath() == null)
			Configuration.setProperty("module.framework.base.path",
					Configuration.getLiferayHomePath() + "osgi/");

		if (Configuration.getOSGiCorePath() == null)
			Configuration.setProperty("module.framework.core.path",
					Configuration.getOSGiBasePath() + "core/");

		if (Configuration.getOSGiModulesPath() == null)
			Configuration.setProperty("module.framework.modules.path",
					Configuration.getOSGiBasePath() + "modules/");

		if (Configuration.getOSGiStaticPath() == null)
			Configuration.setProperty("module.framework.static.path",
					Configuration.getOSGiBasePath() + "static/");

		if (Configuration.getOSGiPortalPath() == null)
			Configuration.setProperty("module.framework.portal.path",
					Configuration.getOSGiBasePath() + "portal/");

		if (Configuration.getOSGiMarketplacePath() == null)
			Configuration.setProperty("module.framework.marketplace.path",
					Configuration.getOSGiBasePath() + "marketplace/");
	}

	private boolean _updatePluginFile(
			Plugin plugin, PluginDependency pluginDependency, boolean dryRun)
		throws Exception {

		// Nothing changes unless both the plugin's copy and the portal's copy exist.
		TFile pluginFile = plugin.getFile(pluginDependency.getPluginPath());

		if (pluginFile.exists()) {
			TFile portalFile = new PTFile(
				_portalPathTranslator.patcherToPortal(
					pluginDependency.getPortalPath())).getFile();

			if (portalFile.exists()) {
				// Files that differ count as outdated and return true even in a dry run, where
				// nothing is copied.
				if (!_safeSameFile(
						pluginFile, _getPortalDependencyJar(portalFile))) {

					if (!dryRun) {
						// Both archives are unmounted so TrueVFS holds no cached state for them
						// before their bytes are replaced.
						TVFS.umount(portalFile);
						TVFS.umount(pluginFile);

						// Copies the jar as one file, not as a directory tree of its contents.
						portalFile.toNonArchiveFile().cp_r(
								pluginFile.toNonArchiveFile());

						_log.debug(
							"Updated " + pluginDependency.getPluginPath() +
							" in the " + plugin.getName());
					}

					return true;
				}
				else {
					_log.debug(
						"Skipping the update of " +
						pluginDependency.getPluginPath() +	" in the " +
							plugin.getName() + " as it's up-to-date.");
				}
			}
		}

		return false;
	}

	/**
	 * Only the home, core and marketplace folders must exist; the modules, static and portal paths
	 * are not checked here.
	 */
	private void _verifyModuleDirectories() throws ConfigurationException {
		if (!FileUtil.folderExists(
			Configuration.getLiferayHomePath())) {

			_log.error("The selected directory does not exist: " +
					Configuration.getLiferayHomePath());
			throw new ConfigurationException("The liferay.home property in the configuration " +
							"was not set proprerly.");
		}

		if (!FileUtil.folderExists(
				Configuration.getOSGiCorePath())) {

			_log.error("The selected directory does not exist: " + Configuration.getOSGiCorePath());
			throw new ConfigurationException("The module.framework.core.path property in the configuration " +
							"was not set proprerly.");
		}

		if (!FileUtil.folderExists(
				Configuration.getOSGiMarketplacePath())) {

			_log.error("The selected directory does not exist: " +
						Configuration.getOSGiMarketplacePath());
			throw new ConfigurationException("The module.framework.marketplace.path property in the configuration " +
							"was not set proprerly.");
		}
	}

	private void _verifyModulePaths() throws ConfigurationException {

		try {
			// Each list of required files from AutoDiscoveryAction must exist under its folder;
			// the first missing file stops the check with a configuration error.
			for (String file : AutoDiscoveryAction.OSGI_CORE_FILES) {
				TFile f = new PTFile(
					Configuration.getOSGiBasePath(
					) + "/core/" + file).getFile();

				if (!f.exists()) {
					throw new ConfigurationException(
						"Couldn't find the " + file +
							". Please check the configuration or " +
								"delete the existing configuration and " +
									"run auto-discovery again.");
				}
			}

			for (String file : AutoDiscoveryAction.OSGI_MODULES_FILES) {
				TFile f = new PTFile(
					Configuration.getOSGiModulesPath(
						) + "/" + file).getFile();

				if (!f.exists()) {
					throw new ConfigurationException(
						"Couldn't find the " + file +
							". Please check the configuration or " +
								"delete the existing configuration and " +
									"run auto-discovery again.");
				}
			}

			for (String file : AutoDiscoveryAction.OSGI_PORTAL_LIB_FILES) {
				TFile f = new PTFile(
					Configuration.getOSGiPortalPath(
						) + "/" + file).getFile();

				if (!f.exists()) {
					throw new ConfigurationException(
						"Couldn't find the " + file +
						". Please check the configuration or " +
							"delete the existing configuration and " +
								"run auto-discovery again.");
				}
			}
		}
		catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	private void _writePatcherProperties(Properties props, TFile file)
		throws IOException {

		TFileOutputStream fos = null;

		try {
			fos = new TFileOutputStream(file);

			// Overwrites the whole file; Properties.store also writes a timestamp comment line.
			props.store(fos, "");
		}
		finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Relative to the war path; revertPatches and _setManifestAttributes use it to find the backup
	 * archive with the default id.
	 */
	public static final String BACKUP_ARCHIVE_PATH = "/WEB-INF/patching-backup.zip";

	public static final String CHECKSUM = "Checksum";

	public static final String LIFERAY_BUILD_NUMBER_KEY = "Liferay-Portal-Build-Number";

	public static final String LIFERAY_FIXED_ISSUES_KEY = "Liferay-Portal-Fixed-Issues";

	public static final String LIFERAY_INSTALLED_PATCHES_KEY = "Liferay-Portal-Installed-Patches";

	public static final String LIFERAY_PARENT_BUILD_NUMBER_KEY = "Liferay-Portal-Parent-Build-Number";
	
	public static final String LIFERAY_VERSION_KEY = "Liferay-Portal-Version";

	/**
	 * Same location that getPatchLevelBackupFilename builds from the war path.
	 */
	public static final String PATCH_BACKUP_ARCHIVE_PATH = "/WEB-INF/patch-level-backup.zip";

	public static final String PATCHING_INFO_FILE = "patcher.properties";

	public static final String PATCHING_INFO_FILE_SERVICE = "patcher-service.properties";

	private static final String MODULE_MAPPING_FILE = "module-mapping.txt";

	private static Logger _log = Logger.getLogger(BinaryProduct.class);


	/**
	 * Shared by all instances; plugin targets use their own PluginPathTranslator instead.
	 */
	private static PathTranslator _portalPathTranslator =
		new BinaryPathTranslator();

	/**
	 * Cleared by the first validateDeployment on Liferay 7, after which validation is skipped for
	 * this instance.
	 */
	private boolean _deploymentValidationRequired = true;
	private String _jdkVersion;

	/**
	 * Main attributes of portal-impl.jar's manifest, read once in the constructor; later manifest
	 * edits are not reflected here.
	 */
	private Map<String,String> _manifest;
	/**
	 * Cache for listPlugins; null until the first discovery.
	 */
	private ExtHookPlugin[] _plugins;
	private String _tunnelWebPath;
	/**
	 * Set once the tunnel-web lookup has run, so a null path then means "not found" rather than
	 * "not checked".
	 */
	private boolean _tunnelWebTested;

	private String _version;

}
