/*
 * Patches a portal web application and the plugins deployed beside it, keeping backups so that a
 * failed install can be rolled back. The constructor reads the main attributes of the
 * portal-impl.jar manifest for the build number and product version. For binary distributions it
 * also sets up TrueVFS archive detection and fills in default module framework paths. Plugin
 * discovery, the installed patch list and the tunnel-web lookup are each worked out once and
 * cached in instance fields. installPatches groups patches by target module and applies each
 * group's files, then updates manifests or properties, writes file lists and the dependency XML
 * into backup archives, and may validate the deployment. On any failure it calls cleanUp, and for
 * a RollbackException it also reinstalls the previous patch level.
 */
package com.liferay.tools.patching.install;

import com.liferay.tools.patching.InstallOptions;
import com.liferay.tools.patching.PatchConflict;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.TFileWrapper;
import com.liferay.tools.patching.comparator.PluginComparator;
import com.liferay.tools.patching.config.PatcherException;
import com.liferay.tools.patching.config.ToolConfig;
import com.liferay.tools.patching.constants.PatchingConstants;
import com.liferay.tools.patching.exception.RollbackException;
import com.liferay.tools.patching.files.DependencyWriter;
import com.liferay.tools.patching.files.PatchEntry;
import com.liferay.tools.patching.files.PatchFiles;
import com.liferay.tools.patching.files.PatchUtil;
import com.liferay.tools.patching.files.PluginInfo;
import com.liferay.tools.patching.files.StringUtil;
import com.liferay.tools.patching.checksum.ChecksumBuilder;
import com.liferay.tools.patching.validation.DeploymentValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Manifest;

import lombok.SneakyThrows;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TConfig;
import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;
import net.java.truevfs.access.TFileOutputStream;
import net.java.truevfs.access.TVFS;
import net.java.truevfs.comp.zipdriver.JarDriver;
import net.java.truevfs.comp.zipdriver.ZipDriver;

import org.apache.log4j.Logger;

public class PortalPatcher extends BasePatcher {
	
	/**
	 * Delegates with archive detection turned on, so a binary distribution also gets its module
	 * framework paths checked.
	 */
	public PortalPatcher() {
		this(true);
	}
	
	private static Logger logger = Logger.getLogger(PortalPatcher.class);
	/**
	 * Shared by every instance and used for portal core paths; plugin groups use a PluginPatcher
	 * as their resolver instead.
	 */
	private static PathResolver resolver = new DefaultPathResolver();
	
	/**
	 * Lets deployment validation run at most once per instance, even when installPatches handles
	 * several module groups or is re-entered through install during a rollback.
	 */
	private boolean validationPending = true;
	
	/**
	 * Only setJdkVersion assigns this, and only with "jdk5"; while it stays null, getDistribution
	 * reports "jdk6" for non-binary installs.
	 */
	private String jdkVersion;
	/**
	 * Main attributes of the portal-impl.jar manifest, read once in the constructor;
	 * getFixedIssues and getInstalledPatches read this map rather than the file, so later manifest
	 * rewrites are not seen here.
	 */
	private Map manifest;
	/**
	 * Cache filled on the first discoverPlugins call; nothing shown here clears it, so
	 * configuration changes made afterwards are not picked up.
	 */
	private Plugin[] plugins;
	private String tunnelWebPath;
	/**
	 * Set once hasTunnelWeb has run its lookup, because a null tunnelWebPath is a valid resolved
	 * result and cannot serve as the "not yet looked up" marker.
	 */
	private boolean tunnelWebResolved;
	private String productVersion;
	
	/**
	 * Validates the installation before anything else can use it, and throws PatcherException when
	 * portal-impl.jar, both service/kernel jars, the build number or a required
	 * binary-distribution directory is missing. Every exception, including PatcherException
	 * itself, is wrapped once more in a PatcherException by the outer catch.
	 */
	@SneakyThrows
	public PortalPatcher(boolean configureDetector) {
		try {
			// TrueVFS lets the path run through portal-impl.jar as if it were a directory, so this
			// checks for the manifest entry inside the jar.
			TFile manifestFile = new TFile(ToolConfig.getPortalRoot() + "/WEB-INF/lib/portal-impl.jar/META-INF/MANIFEST.MF");
			if (!manifestFile.exists()) {
				throw new PatcherException("Couldn't find the portal-impl.jar. Please check the configuration or run auto-discovery again.");
			}
			TFile portalService = new TFileWrapper(ToolConfig.getGlobalLibDir() + "/portal-service.jar").toTFile();
			TFile portalKernel = new TFileWrapper(ToolConfig.getGlobalLibDir() + "/portal-kernel.jar").toTFile();
			// Only one of the two jars has to exist; the check fails only when both are absent.
			if (!(portalService.exists() || portalKernel.exists())) {
				throw new PatcherException("Couldn't find either portal-service.jar or portal-kernel.jar. Please check the configuration or run auto-discovery again.");
			}
			manifest = PatchFiles.readManifestMap(manifestFile);
			// The parent build number is preferred, and the plain build number is used only when
			// the parent value is blank.
			String buildNumber = (String)manifest.get("Liferay-Portal-Parent-Build-Number");
			if (StringUtil.isBlank(buildNumber)) {
				buildNumber = (String)manifest.get("Liferay-Portal-Build-Number");
			}
			productVersion = (String)manifest.get("Liferay-Portal-Version");
			if (StringUtil.isBlank(buildNumber))
				throw new PatcherException("Unknown product version.");
			
			// Stores the value in a field that this class does not declare; getBuildNumber,
			// hasTunnelWeb and updatePluginLibraries all read it.
			this.buildNumber = buildNumber;
			if (configureDetector && isBinaryDistribution()) {
				// Starting from TArchiveDetector.NULL means only these five extensions are treated
				// as archives: zip and lpkg through ZipDriver, and ear, war and jar through
				// JarDriver.
				TArchiveDetector detector = new TArchiveDetector(TArchiveDetector.NULL, new Object[][] {{"zip|lpkg", new ZipDriver()}, {"ear|war|jar", new JarDriver()}});
				TConfig.current().setArchiveDetector(detector);
				logger.debug("Archive detection is set for the following extensions: " + TConfig.current().getArchiveDetector().getExtensions());

				if (ToolConfig.getLiferayHome() == null) {
					throw new PatcherException("liferay.home property is not set in the configuration file");
				}
				// Each default is built by plain string concatenation, so a home of "/opt/home/"
				// gives a base of "/opt/home/osgi/" and a core path of "/opt/home/osgi/core/". The
				// base path has to be set before the paths derived from it.
				if (ToolConfig.getModuleFrameworkBasePath() == null)
					ToolConfig.setProperty("module.framework.base.path", ToolConfig.getLiferayHome() + "osgi/");
				if (ToolConfig.getModuleFrameworkCorePath() == null)
					ToolConfig.setProperty("module.framework.core.path", ToolConfig.getModuleFrameworkBasePath() + "core/");
				if (ToolConfig.getModulesPath() == null)
					ToolConfig.setProperty("module.framework.modules.path", ToolConfig.getModuleFrameworkBasePath() + "modules/");					
				if (ToolConfig.getStaticPath() == null)
					ToolConfig.setProperty("module.framework.static.path", ToolConfig.getModuleFrameworkBasePath() + "static/");
				if (ToolConfig.getPortalPath() == null)
					ToolConfig.setProperty("module.framework.portal.path", ToolConfig.getModuleFrameworkBasePath() + "portal/");					
				if (ToolConfig.getMarketplacePath() == null)
					ToolConfig.setProperty("module.framework.marketplace.path", ToolConfig.getModuleFrameworkBasePath() + "marketplace/");
				
				// Only the home, core and marketplace directories are checked for existence; the
				// modules, static and portal defaults are stored without any check.
				if (!PatchFiles.isDirectoryPath(ToolConfig.getLiferayHome())) {
					logger.error("The selected directory does not exist: " + ToolConfig.getLiferayHome());
					throw new PatcherException("The liferay.home property in the configuration was not set proprerly.");
				}
				if (!PatchFiles.isDirectoryPath(ToolConfig.getModuleFrameworkCorePath())) {
					logger.error("The selected directory does not exist: " + ToolConfig.getModuleFrameworkCorePath());
					throw new PatcherException("The module.framework.core.path property in the configuration was not set proprerly.");
				}
				if (!PatchFiles.isDirectoryPath(ToolConfig.getMarketplacePath())) {
					logger.error("The selected directory does not exist: " + ToolConfig.getMarketplacePath());
					throw new PatcherException("The module.framework.marketplace.path property in the configuration was not set proprerly.");
				}
			}
		} catch (Exception e) {
			throw new PatcherException(e);
		}
	}
	
	/**
	 * Builds a path inside the backup zip under the portal's WEB-INF. For example, id "deps" and
	 * path "plugin_dependencies.xml" give
	 * "<portalRoot>/WEB-INF//patching-backup-deps.zip/plugin_dependencies.xml", while a blank id
	 * leaves the archive name as "patching-backup.zip".
	 */
	@Override
	public final String getBackupPath(String id, String path) {
		StringBuffer sb = new StringBuffer(9);
		sb.append(ToolConfig.getPortalRoot());
		sb.append("/");
		sb.append("WEB-INF/");
		sb.append("/");
		sb.append("patching-backup");
		if (!StringUtil.isBlank(id)) {
			sb.append("-");
			sb.append(id);
		}
		sb.append(".zip");
		sb.append("/");
		sb.append(path);
		return sb.toString();		
	}
	
	@Override
	public final String getBuildNumber() {
		return buildNumber;
	}
	
	@Override
	public final String[] getFixedIssues() {
		// Returns an empty array when the attribute is missing or blank; otherwise the values are
		// split on commas with no trimming.
		String fixedIssues = (String)manifest.get("Liferay-Portal-Fixed-Issues");
		if (StringUtil.isBlank(fixedIssues)) {
			return new String[0];
		}
		return fixedIssues.split(",");
	}
	
	public final Map mapPortalPatchFiles(Patch[] patches) {
		return mapPatchFiles(ToolConfig.getPortalRoot(), patches, resolver);
	}
	
	@Override
	public final String getDistribution() {
		// A binary distribution always reports "binaries", whatever jdkVersion holds.
		if (isBinaryDistribution())
			return "binaries";
		else if (jdkVersion == null)
			return "jdk6";
		else
			return jdkVersion;
	}
	
	@Override
	public final String[] getInstalledPatches() {
		// installedPatches is a field this class does not declare; once it is filled, later calls
		// return the same array.
		if (installedPatches != null) {
			return installedPatches;
		}
		// The TreeSet removes patch ids that appear both in the manifest and in a plugin, and
		// sorts the merged result.
		SortedSet installed = new TreeSet();
		String manifestValue = (String)manifest.get("Liferay-Portal-Installed-Patches");
		if (!StringUtil.isBlank(manifestValue)) {
			// The manifest lists installed patches separated by spaces, not commas.
			installed.addAll(Arrays.asList(manifestValue.split(" ")));
		}
		Plugin[] pl = discoverPlugins();
		for (Plugin p : pl) {
			installed.addAll(Arrays.asList(listInstalledPatches(p.getPath() + "/WEB-INF/")));
		}
		installedPatches = (String[])installed.toArray(new String[installed.size()]);
		return installedPatches;
	}
	
	/**
	 * Binary distributions keep the properties in a separate portal-impl-patch-info.jar, while
	 * other installs keep them inside portal-impl.jar itself.
	 */
	private TFile getPatcherPropertiesFile() {
		TFile propertiesFile;
		if (isBinaryDistribution()) {
			propertiesFile = new TFile(ToolConfig.getPortalRoot() + "/WEB-INF/lib/portal-impl-patch-info.jar/patcher.properties");
		} else {
			propertiesFile = new TFileWrapper(ToolConfig.getPortalRoot() + "/WEB-INF/lib/portal-impl.jar/patcher.properties").toTFile();
		}
		return propertiesFile;		
	}
	
	@Override
	public final String getHistoryFile() {
		return ToolConfig.getPortalRoot() + "/WEB-INF/patching-history.txt";
	}
	
	@Override
	public final String getPatchLevelBackupPath(String id) {
		// For example, id "1" gives "<portalRoot>/WEB-INF/patch-level-backup.zip/1", and a blank
		// id gives the archive path itself.
		StringBuffer sb = new StringBuffer(4);
		sb.append(ToolConfig.getPortalRoot());
		sb.append("/WEB-INF/patch-level-backup.zip");
		if (!StringUtil.isBlank(id)) {
			sb.append("/");
			sb.append(id);
		}
		return sb.toString();
	}
	@Override
	public final String getPatchType() {
		return "binary";
	}
	
	public final TFile getSeparatedXmlFile() {
		// With blank arguments the backup path ends at patching-backup.zip, so its parent is the
		// WEB-INF directory that holds the archive.
		TFile baseDir = (new TFile(getBackupPath("", ""))).getParentFile();
		String filePath = baseDir.getCanOrAbsPath() + "/patching-separated.xml";
		return (new TFileWrapper(filePath)).toTFile();
	}
	
	@Override
	public final String getProductVersion() {
		return productVersion;
	}
	
	@Override
	public final boolean hasTunnelWeb() {
		// The lookup result, which may be null, is also pushed to DefaultPathResolver, so path
		// resolution for tunnel-web targets depends on this having been called first.
		if (!tunnelWebResolved) {
			String path = null;
			
			// tunnel-web is only looked up for 6.0 builds
			if (! buildNumber.startsWith("60")) {
				tunnelWebPath = path;
				tunnelWebResolved = true;
				DefaultPathResolver.setTunnelWebPath(tunnelWebPath);
				
				return false;				
			}
			
			String dir = ToolConfig.getProperty("tunnel.web.path");
			
			// With no configured path, "../tunnel-web/" next to the portal root is tried first,
			// then "../tunnel-web.war/"; a configured path that is not a directory is treated as
			// having no tunnel-web rather than falling back to auto-detection.
			if (dir == null || dir.equals("")) {
				String dir0 = ToolConfig.getPortalRoot() + "/../tunnel-web/";
				if (PatchFiles.isDirectoryPath(dir0))
					path = dir0;
				else {
					String dir1 = ToolConfig.getPortalRoot() + "/../tunnel-web.war/";
					if (PatchFiles.isDirectoryPath(dir1))
						path = dir1;
					else {
						logger.debug("Auto detection for tunnel-web has failed. Please set the tunnel.web.path property in the configuration.");
						path = null;
					}
				}
			} else if (PatchFiles.isDirectoryPath(dir)) {
				path = dir;
			} else {
				logger.debug("The tunnel.web.path property in the configuration was not set proprerly.");
				logger.debug("Couldn't find this folder: "+dir);
				path = null;
			}
			
			tunnelWebPath = path;
			tunnelWebResolved = true;
			DefaultPathResolver.setTunnelWebPath(tunnelWebPath);
		}
		
		if (tunnelWebPath == null)
			return false;
		else
			return true;
	}
	
	@Override
	public final Plugin[] discoverPlugins() {
		if (plugins != null) {
			return plugins;
		}
		SortedSet plugins = new TreeSet(new PluginComparator());
		String method = ToolConfig.getProperty("plugin.discovery.method");
		
		// A blank or "auto-discovery" method scans directories, "manual" reads the plugin.list
		// entries, and "both" runs the scan first. Because addPlugin drops a later plugin whose id
		// is already present, a scanned plugin wins over a manual one with the same id.
		if (StringUtil.isBlank(method) || method.equals("auto-discovery")) {
			discoverAutoPlugins(plugins);
		} else if (method.equals("manual")) {
			discoverManualPlugins(plugins);
		} else if (method.equals("both")) {
			discoverAutoPlugins(plugins);
			discoverManualPlugins(plugins);
		} else {
			// An unknown method still caches an empty array, so later calls also return no
			// plugins.
			logger.error("Unknown plugin discovery method: '" + method + "'. Plugins won't be loaded. Please check the plugin.discovery.method value in the configuration.");
		}
		
		Plugin[] result = new Plugin[plugins.size()];
		plugins.toArray(result);
		
		StringBuffer debug = new StringBuffer();
		for (Plugin p : result) {
			debug.append(p.getId());
			debug.append(" ");
		}
		
		logger.debug("Discovered plugin ids: " + debug);
		
		this.plugins = result;
		return this.plugins;
	}
	
	/**
	 * Loads the patcher properties from the installation.
	 * 
	 * @return the loaded properties, empty if the file doesn't exist
	 */
	public final Properties loadPatcherProperties() {
		// Read errors are only logged, so the returned Properties may be empty or only partly
		// loaded.
		TFile propertiesTFile = getPatcherPropertiesFile();
		Properties result = new Properties();
		if (!propertiesTFile.exists())
			return result;
		
		TFileInputStream is = null;
		try {
			is = new TFileInputStream(propertiesTFile);
			result.load(is);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
		return result;		
	}
	
	@Override
	public final void cleanUp() throws IOException {
		try {
			TFileWrapper.setPaths(getBackupPaths());
			// Called for its side effect of publishing the tunnel-web path to DefaultPathResolver
			// before restoring through the shared resolver.
			hasTunnelWeb();
			
			int numOfTasks = countTasks(null);
						
			PluginInfo.startProgress("Cleaning up: ", numOfTasks);
			
			restoreBackup(new TFile(ToolConfig.getPortalRoot()).getCanonicalPath(),
							new TFile(ToolConfig.getPortalRoot() + "//WEB-INF/patching-backup.zip").getCanonicalPath(), resolver);
			
			for (Plugin p : discoverPlugins()) {
				PluginPatcher patcher = new PluginPatcher(p.getPath());
				restoreBackup(p.getPath(), p.getPath() + "//WEB-INF/patching-backup.zip", patcher);
				
				TFile pluginInstalledInfo = new TFileWrapper(p.getPath() + "/WEB-INF//patching-installed-patches.txt").toTFile();
				if (pluginInstalledInfo.exists())
					PatchFiles.deleteRecursively(pluginInstalledInfo);
			}
			PluginInfo.finishProgress();
			
			Properties p = buildPatchProperties(new Patch[0], new String[0]);
			saveProperties(p);
		} finally {
			TVFS.umount();
		}
	}
		
	public final void setJdkVersion(String jdkVersion) {
		// Only "jdk5" is stored. Blank or "jdk6" is ignored without a message, and any other value
		// is logged and ignored, so a value stored earlier is never cleared.
		if ("jdk5".equals(jdkVersion)) {
			this.jdkVersion = jdkVersion;
			return;
		} else if (!StringUtil.isBlank(jdkVersion) && !"jdk6".equals(jdkVersion)) {
			logger.debug("jdk.version property is obsolete and should only be used to force jdk5 support in old portal versions. Ignoring current setting.");
		}
	}
	
	/**
	 * Resets the properties of the the tool.
	 * 
	 * @param removePatchDir if true, the path to the patch directory is removed too
	 */
	public final void resetProperties(boolean removePatchDir) {
		Properties props = loadPatcherProperties();
		setDefaultProperties(props);
		if (removePatchDir) {
			// The key is removed after setDefaultProperties has set it, so the removal takes
			// effect.
			props.remove("patch.directory");
		}
		this.saveProperties(props);
	}
	
	/**
	 * Refreshes or checks the plugin libraries, depending on the auto.update.plugins setting.
	 * 
	 * @param pluginLibs
	 */
	public final void updatePlugins(PluginLibrary[] pluginLibs) throws IOException {
		// auto.update.plugins defaults to "notify", which only checks for outdated libraries;
		// "true" copies them; any other value turns the feature off. For example, "false" skips
		// both the check and the message.
		boolean pluginsHaveOutdatedLibraries = false;
		String autoUpdateConfig = ToolConfig.getProperty("auto.update.plugins", "notify");
		boolean enableFeature = false;
		boolean autoUpdate = false;
		if (autoUpdateConfig.equals("notify")) {
			enableFeature = true;
		} else if (autoUpdateConfig.equals("true")) {
			enableFeature = true;
			autoUpdate = true;
		} else {
			enableFeature = false;
		}
		if (enableFeature) {
			if (autoUpdate) {
				logger.info("Updating plugin libraries.");
				updatePluginLibraries(pluginLibs, false);
			} else {
				pluginsHaveOutdatedLibraries = updatePluginLibraries(pluginLibs, true);
			}
		}
		if (pluginsHaveOutdatedLibraries) {
			logger.info("Some of the plugins has an outdated version of the patched libraries. Please run the patching-tool with the update-plugins parameter to update the libraries in the deployed plugins.");
		}
	}
	
	/**
	 * 
	 * @param libs
	 * @param checkOnly if true, the libraries will be checked for updates only
	 * @return true if:
	 *   checkOnly is true && if any are updatable - true and no update is performed
	 *   checkOnly is false -> true if any was updated
	 */
	public final boolean updatePluginLibraries(PluginLibrary[] libs, boolean checkOnly) throws IOException {
		TFileWrapper.setPaths(Collections.emptySet());
		
		boolean changed = false;
		for (Plugin plugin : discoverPlugins()) {
			// Both arrays are sorted in place because Arrays.binarySearch only gives correct
			// results on sorted input.
			String[] pluginLibs = plugin.getInfo().getLibraryNames();
			String[] pluginGlobalLibs = plugin.getInfo().getGlobalLibraryNames();
			Arrays.sort(pluginLibs);
			Arrays.sort(pluginGlobalLibs);

			for (int i = 0; i < libs.length; i++) {
				boolean libraryIsAlsoProvidedByPlugin = false;
				PluginLibrary lib = libs[i];
				// Libraries marked as always updated skip the check that the plugin declares the
				// library.
				if (lib.isAlwaysUpdated()) {
					libraryIsAlsoProvidedByPlugin = true;
				} else if (Arrays.binarySearch(pluginLibs, lib.getName()) >= 0 || Arrays.binarySearch(pluginGlobalLibs, lib.getName()) >= 0) {
					libraryIsAlsoProvidedByPlugin = true;
				}
				
				if (libraryIsAlsoProvidedByPlugin) {
					String libName = lib.getFileName();
					TFile pluginLibrary = new TFileWrapper(plugin.getPath() + "/" + libName).toTFile();
					TFile patchLibrary = new TFileWrapper(resolver.resolve(lib.getRelativePath())).toTFile();
					boolean updated = false;
					// Nothing is compared or copied unless the file exists both in the plugin and
					// at the resolved patch location.
					if (pluginLibrary.exists() && patchLibrary.exists()) {
						TFile comparedLibrary = patchLibrary;
						String fileName = patchLibrary.getName();
						// A jar is compared against its copy in the portal's WEB-INF/lib
						if (PatchFiles.getExtension(fileName).equalsIgnoreCase(".jar")) {
							// The index points at the last "/", so the substring keeps it. For
							// example, ".../x/util-java.jar" is compared with
							// "<portalRoot>/WEB-INF/lib/util-java.jar".
							String path = StringUtil.normalizePath(patchLibrary.getCanonicalPath());
							int index = path.lastIndexOf("/");
							if (index >= 0) {
								String patchLibraryAbsoluteLocalPath = StringUtil.normalizePath(ToolConfig.getPortalRoot() + "/WEB-INF/lib" + path.substring(index));
								comparedLibrary = new TFileWrapper(patchLibraryAbsoluteLocalPath).toTFile();
							}
						}
						// Newer builds compare the content, older ones the size and the MD5 of the raw files
						int buildNumber = Integer.parseInt(this.buildNumber);
						if (buildNumber > 6120 ? !(PatchFiles.isSameContent(pluginLibrary, comparedLibrary)) : !(pluginLibrary.length() != comparedLibrary.length() ? false : Arrays.equals(PatchFiles.computeMd5(pluginLibrary.toNonArchiveFile()), PatchFiles.computeMd5(comparedLibrary.toNonArchiveFile())))) {
							if (!checkOnly) {
								// Both files are unmounted before the raw copy so TrueVFS holds no
								// cached state for them. The copy comes from the resolved patch
								// library, not from the WEB-INF/lib file it was compared with.
								TVFS.umount(patchLibrary);
								TVFS.umount(pluginLibrary);
								patchLibrary.toNonArchiveFile().cp_r(pluginLibrary.toNonArchiveFile());
								logger.debug("Updated " + lib.getFileName() + " in the " + plugin.getName());
							}
							updated = true;
						} else {
							logger.debug("Skipping the update of " + lib.getFileName() + " in the " + plugin.getName() + " as it's up-to-date.");
						}
					}
					if (updated) {
						changed = true;
						// In check mode the first outdated library ends the scan with true, and
						// nothing is copied.
						if (checkOnly) {
							return true;
						}
					}
				}
			}	
		}
		
		return changed;
	}
		
	public final void saveProperties(Properties props) {
		storeProperties(props, getPatcherPropertiesFile());
		// Non-binary installs also keep a copy inside portal-service.jar in the global lib
		// directory; that path is joined to the directory with no separator added.
		if (!isBinaryDistribution()) {
			TFile serviceFile = new TFileWrapper(ToolConfig.getGlobalLibDir() + "portal-service.jar/patcher-service.properties").toTFile();
			storeProperties(props, serviceFile);		
		}
	}
	
	/**
	 * These three keys are overwritten whenever properties are reset or rebuilt.
	 */
	private static void setDefaultProperties(Properties p) {
		p.setProperty("patch.directory", ToolConfig.getPatchDirectory());
		p.setProperty("patching.tool.version", String.valueOf(PatchUtil.getPatchingToolVersion()));
		p.setProperty("patching.tool.version.display.name", String.valueOf(PatchUtil.getPatchingToolVersionDisplayName()));
	}
	
	/**
	 * Skips excluded paths, plugins whose id starts with "liferay/core-plugins", and a second
	 * plugin with an id already in the set, so the first one added wins. A failure while building
	 * the Plugin is logged at debug level and the directory is skipped.
	 */
	private void addPlugin(SortedSet plugins, String path, String id) {
		try {
			if (isExcludedPath(path))
				return;
			Plugin plugin = new Plugin(this, path, id);
			boolean core = plugin.getId().startsWith("liferay/core-plugins");
			if (core) {
				logger.debug(plugin.getPath()+" is discarded from plugins as it contains another portal core beside "+ToolConfig.getPortalRoot());
				return;
			}
			Plugin other = PatchConflict.findPlugin(plugin.getId(), plugins);
			if (other != null) {
				logger.debug("More plugins are using the same module id, but the patching-tool can only handle one instance of the same plugin. Please edit the configuration to exclude one of the plugins and use profiles.");
				logger.debug("Problematic paths: "+other.getPath() + "," + plugin.getPath());
				logger.debug(plugin.getPath()+" is discarded.");
				return;
			}
			plugins.add(plugin);
		} catch (Exception e) {
			logger.debug("Skipping the " + PatchFiles.getFileName(path) + " due to problem: " + e.getMessage());
		}
	}

	private Properties buildPatchProperties(Patch[] patches, String[] fixedIssues) {
		Properties props = new Properties();
		setDefaultProperties(props);
		// With no patches, as in cleanUp, both lists are stored as empty strings.
		props.setProperty("fixed.issues", StringUtil.join(fixedIssues, ","));
		props.setProperty("installed.patches", StringUtil.join(patches, ","));
		
		OptionalInt minPatchingToolVersion = PatchUtil.getHighestVersion(patches);
		// The minimum tool version key is written only when a highest version is present.
		if (minPatchingToolVersion.isPresent())
			props.setProperty("patching.tool.min.version", String.valueOf(minPatchingToolVersion.getAsInt()));
		
		return props;
	}
	
	private void discoverManualPlugins(SortedSet plugins) {
		String pluginList = ToolConfig.getProperty("plugin.list");
		if (StringUtil.isBlank(pluginList)) {
			return;
		}
		
		// For example, "plugin.list=a,b" reads "plugin.a.path" and "plugin.a.id". An entry with a
		// missing id key still goes to addPlugin with a null id, while an entry with a blank path
		// is skipped.
		String[] idList = pluginList.split(",");
		for (String id : idList) {
			String pathKey = "plugin." + id + ".path";
			String path = ToolConfig.getProperty(pathKey);
			String moduleIdKey = "plugin." + id + ".id";
			String moduleId = ToolConfig.getProperty(moduleIdKey);
			
			if (StringUtil.isBlank(path)) {
				logger.debug("Skipping plugin " + id + " as the " + pathKey + " contains no value");
			} else {
				addPlugin(plugins, path, moduleId);
			}
		}
	}
	
	private void discoverAutoPlugins(SortedSet plugins) {
		// The parent of the portal root is scanned first, so plugins are the portal's sibling
		// directories.
		TFile pluginsDir = new TFileWrapper(new TFile(ToolConfig.getPortalRoot()).getParent()).toTFile();
	
		// In the binary distribution a non-empty war deploy folder is used instead
		TFile deployDir;
		// For a binary distribution, a non-empty "war/" folder under the module framework base
		// path replaces that default. A plugins.path that names an existing directory overrides
		// both.
		if (isBinaryDistribution() && PatchFiles.isDirectory(deployDir = new TFileWrapper(ToolConfig.getModuleFrameworkBasePath().concat("war/")).toTFile()) && (!PatchFiles.isEmptyDirectory(deployDir))) {
			pluginsDir = new TFileWrapper(deployDir).toTFile();
		}
		
		String pluginsPath = ToolConfig.getPluginsPath();
		if (!StringUtil.isBlank(pluginsPath)) {
			if (PatchFiles.isDirectoryPath(pluginsPath)) {
				pluginsDir = new TFileWrapper(pluginsPath).toTFile();
			} else {
				logger.warn("The specified 'plugins.path' directory doesn't exist: " + pluginsPath);
			}
		}
		String tunnelWebDirName = "tunnel-web";
		String portalImplDirName = StringUtil.getBaseName(ToolConfig.getPortalRoot());
		for (String s : pluginsDir.list()) {
			String path = pluginsDir + "/" + s;
			TFile pluginDirectory = new TFileWrapper(path).toTFile();
			// Skips the tunnel-web directory, the portal's own directory (matched by base name)
			// and any entry that is not a directory.
			if (!s.equals(tunnelWebDirName)) {
				if (!s.equals(portalImplDirName)) {
					if (pluginDirectory.isDirectory()) {
						addPlugin(plugins, path, null);
					}					
				}
			}
		}
	}
	
	private static boolean isExcludedPath(String file) {
		String paths = ToolConfig.getProperty("plugin.exclude.paths");
		if (StringUtil.isBlank(paths))
			return false;
		String[] pathArray = paths.split(",");
		TFile f = new TFileWrapper(file).toTFile();
		for (String path : pathArray) {
			try {
				TFile excluded = new TFileWrapper(path).toTFile();
				// Canonical paths are compared so that different spellings of the same directory
				// match. An entry whose canonical path cannot be worked out is logged and skipped.
				if (f.getCanonicalPath().equals(excluded.getCanonicalPath())) {
					return true;
				}
			} catch (IOException e) {
				logger.debug(e);
			}
		}
		
		return false;
	}
	
	@SneakyThrows
	private static void updateManifest(Map props, String manifestFile) {
		ChecksumBuilder f = new ChecksumBuilder();
		f.append(new TFileWrapper(ToolConfig.getPortalRoot() + "//WEB-INF/patching-backup.zip").toTFile().getAbsolutePath());
		f.append("/");
		f.append("WAR_PATH");
		f.append("/");
		f.append(manifestFile.substring(ToolConfig.getPortalRoot().length() + 1));

		TFile m = new TFileWrapper(f.toString()).toTFile();
		if (!m.exists()) {
			PatchFiles.copyFile(new TFileWrapper(manifestFile).toTFile(), m);
		}
		
		TFileInputStream is = null;
		TFileOutputStream os = null;
		try {
			is = new TFileInputStream(new TFileWrapper(manifestFile).toTFile());
			Manifest man = new Manifest(is);
			// The input is closed before the same file is opened for writing; the entries in props
			// then overwrite or add main attributes.
			is.close();
	
			for (Iterator i = props.keySet().iterator(); i.hasNext();) {
				String key = (String)i.next();
				man.getMainAttributes().putValue(key, (String)props.get(key));
			}
	            
			os = new TFileOutputStream(new TFileWrapper(manifestFile).toTFile());
			man.write(os);
			os.close();
		} finally {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}
	}
	
	@SneakyThrows
	private static void storeProperties(Properties props, TFile destFile) {
		TFileOutputStream baseFos = null;
		try {
			// Replaces the destination file's content completely, writing an empty header comment.
			baseFos = new TFileOutputStream(destFile);
			props.store(baseFos, "");
		} finally {
			if (baseFos != null)
				baseFos.close();
		}
	}
	
	@Override
	public final void install(Patch[] patches) {
		installPatches(patches, new InstallOptions(new String[0]));
	}
	
	@SneakyThrows
	public final void installPatches(Patch[] patches, InstallOptions options) {
		try {
			// Called once for the whole call, before any group is processed.
			TFileWrapper.setPaths(PatchUtil.getFilePaths(patches, true));
			
			// The "portal" key marks the portal core group; any other key is a plugin module id.
			Map groupedPatches = PatchUtil.groupByPlugin(patches, discoverPlugins());
		
			for (Iterator i = groupedPatches.keySet().iterator(); i.hasNext();) {
				String moduleId = (String) i.next();
				String path = ToolConfig.getPortalRoot();
				SortedSet patchSet = (SortedSet) groupedPatches.get(moduleId);
				Patch[] patchArray = (Patch[]) patchSet.toArray(new Patch[patchSet.size()]);
				
				boolean portalCore = moduleId != null && moduleId.equals("portal");
				PathResolver pathResolver = resolver;
				
				if (!portalCore) {
					Plugin p = PatchConflict.findPlugin(moduleId, discoverPlugins());
					if (p == null) {
						// Groups whose module id matches no discovered plugin are skipped without
						// a message.
						continue;
					}
					path = p.getPath();
					pathResolver = new PluginPatcher(path);
				}
				
				Map fileMap = mapPatchFiles(path, patchArray, pathResolver);
				
				PluginLibrary[] fixedPlugins = PatchUtil.getUniqueFixes(patchArray);
				
				// The progress total is twice the number of mapped files, so 5 files give 10
				// steps.
				int fileCountTaskSize = fileMap.size() << 1;
				PluginInfo.startProgress("Installing patches: ", fileCountTaskSize);

				applyPatches(patchArray, path, fileMap, null);
				
				applyFileChanges(path, fileMap);
								
				if (showProgress) 
					PluginInfo.finishProgress();

				// Non-binary installs write a checksum per fixed library. The key is
				// "<distribution>/<relative path>"; the values of all patch properties whose key
				// starts with it are concatenated and MD5-digested. get(j) reads the entry just
				// added in the same pass, so the two lists stay in step.
				if (!isBinaryDistribution()) {
					Map libraryProperties = new HashMap();
					List libraryPlugins = new ArrayList();
					
					for (int j = 0; j < fixedPlugins.length; ++j) {
						libraryPlugins.add(getDistribution() + "/" + fixedPlugins[j].getRelativePath());
						libraryProperties.putAll(PatchUtil.getPropertiesWithPrefix(patchArray, (String)libraryPlugins.get(j)));
					}
					
					Map checksumMap = new HashMap();
					Iterator checksumPlugins = libraryPlugins.iterator();
					
					while (checksumPlugins.hasNext()) {
						String pattern = (String)checksumPlugins.next();
						Iterator j = libraryProperties.entrySet().iterator();
						ChecksumBuilder f = new ChecksumBuilder();
						
						while (j.hasNext()) {
							Map.Entry entry = (Map.Entry)j.next();
							if (((String)entry.getKey()).startsWith(pattern)) {
								f.append((String)entry.getValue());
							}
						}
						
						String checksum = f.toString();
						// Libraries with no matching property values get no checksum entry, so
						// their manifests are left alone.
						if (!StringUtil.isBlank(checksum)) {
							checksumMap.put(pattern, StringUtil.digest(checksum, "MD5"));
						}
					}
					
					Iterator checksums = checksumMap.entrySet().iterator();
					
					while (checksums.hasNext()) {
						Map.Entry entry = (Map.Entry)checksums.next();
						Map map = new HashMap();
						map.put("Checksum", entry.getValue());
						// For example, the key "jdk6/WAR_PATH/WEB-INF/lib/util-java.jar" loses its
						// "jdk6/WAR_PATH" prefix to give
						// "<root>/WEB-INF/lib/util-java.jar/META-INF/MANIFEST.MF". The second path
						// uses only the last segment, which always lands under WEB-INF/lib.
						String libraryManifestPath = ToolConfig.getPortalRoot() + ((String)entry.getKey()).substring((getDistribution() + "/" + "WAR_PATH").length()) + "/META-INF/MANIFEST.MF";

						libraryManifestPath = StringUtil.normalizePath(libraryManifestPath);

						int index = ((String)entry.getKey()).lastIndexOf("/");
						String manifestPath = ToolConfig.getPortalRoot() + "/WEB-INF/lib" + ((String)entry.getKey()).substring(index) + "/META-INF/MANIFEST.MF";
						manifestPath = StringUtil.normalizePath(manifestPath);
						
						updateManifest(map, libraryManifestPath);
						updateManifest(map, manifestPath);
					}
				}
				
				// Collisions only produce a warning; the installation goes on.
				PatchConflict[] collisions = findCollisions(fileMap);
				if (collisions.length > 0) {
					logger.warn("WARNING: Plugins and patches are modifying the same files. Please run \"patching-tool list-collisions\" to review the possible collisions.");
				}
				PluginInfo.completeProgress();
				
				List names = PatchUtil.getInstalledNames(fileMap);
				String installedListFileName = "new_files.list";
				
				writeFileList(names, null, installedListFileName);
				
				ByteArrayOutputStream xmlByteStream = new ByteArrayOutputStream();
				DependencyWriter.write(fixedPlugins, xmlByteStream);
				byte[] xmlBytes = xmlByteStream.toByteArray();
				String baseName = "plugin_dependencies.xml";
				// The dependency XML goes into a separate "patching-backup-deps.zip" archive.
				TFile dests = new TFileWrapper(getBackupPath("deps", baseName)).toTFile();
				TFileOutputStream baseFos = null;
				try {
					baseFos = new TFileOutputStream(dests);
					baseFos.write(xmlBytes);
				} finally {
					if (baseFos != null) {
						baseFos.close();
					}
				}
				
				// Commits pending archive writes before validation looks at the deployment.
				TVFS.umount();

				try {
					// Validation needs four things: the option must be absent, the configuration
					// must enable it, the install must be a binary distribution, and no earlier
					// validation may have run on this instance. A failed validation or a
					// PatcherException is only logged; a RollbackException is rethrown to the
					// outer handler.
					if (!options.hasOption("-validation=off") && ToolConfig.isDeploymentValidationEnabled()) {
						boolean needsValidation = isBinaryDistribution() && validationPending;
						if (needsValidation) {
							validationPending = false;
							DeploymentValidator validator = new DeploymentValidator();
							try {
								validator.validate();
							} catch (PatcherException ex) {
								logger.error(ex);
							}
							if (!validator.isValid()) {
								logger.warn("Deployment validation failed, but ignored!");
								logger.info("Please review the logs for more information.");
							}
						}
					}
				} catch (RollbackException ex) {
					logger.error("Deployment was unsuccessful.");
					throw ex;
				}
				
				// The core group rewrites the WAR manifest attributes (non-binary only) and the
				// patcher properties with this group's patches, while a plugin group records its
				// patches under the plugin's WEB-INF.
				if (portalCore) {
					if (!isBinaryDistribution()) {
					String fixedIssues = StringUtil.join(PatchUtil.getFixedNames(patchArray), ",");
					String patchList = StringUtil.join(patchArray, " ");
					Map attributes = new HashMap();
					attributes.put("Liferay-Portal-Fixed-Issues", fixedIssues);
					attributes.put("Liferay-Portal-Installed-Patches", patchList);
						
					updateManifest(attributes, PatchingConstants.WAR_MANIFEST_PATH);
					}
					
					saveProperties(buildPatchProperties(patchArray, PatchUtil.getFixedNames(patchArray)));
				} else {
					recordPatches(path + "/WEB-INF/", patchArray);
				}				
			}
		} catch (Exception e) {
			// Every failure unmounts and restores all backups through cleanUp. A RollbackException
			// also reinstalls the patches found in the patch-level backup, by way of install,
			// which re-enters this method, and rewrites the history file. The original exception
			// is then rethrown.
			logger.error("Problem occurred during installation. Rolling back...");
			logger.debug(e, e);
			
			TVFS.umount();
			cleanUp();
			
			if (e instanceof RollbackException) {
				TFile f = new TFile(getPatchLevelBackupPath(""));
				if (f.exists()) {
					logger.warn("Restoring the previous patch level...");
					String previousPatchLevel = getPatchLevelBackupPath("");
					Patch[] previousPatches = PatchUtil.getPatchesFromDirectory(previousPatchLevel + "/", this);
					previousPatches = PatchUtil.validatePatches(previousPatches);
					if (previousPatches.length > 0) {
						logger.info("Patch level backup contains the following patches: " + StringUtil.join(previousPatches, ", "));
					}
					PatchUtil.installPatches(previousPatches, "binary");
					
					install(previousPatches);
					
					if (previousPatches.length > 0)
						PatchUtil.writePatchLevel(previousPatches, getHistoryFile());
					else
						PatchUtil.writePatchLevel(previousPatches, getHistoryFile());	
				} else {
					logger.debug("There is no patch backup to be restored.");
				}
			}			
			throw e;
		} finally {
			TVFS.umount();
		}
	}

	/**
	 * WAR paths are looked up under a "WAR_PATH/" prefix and reported with type 0. Library paths
	 * are first rewritten from ext plugin locations to the matching portal locations and reported
	 * with type 1. Only keys that match fileMap exactly count as collisions.
	 */
	public final PatchConflict[] findCollisions(Map fileMap) {
		List collisions = new ArrayList();
		Plugin[] plugins = discoverPlugins();
		
		for (int i = 0; i < plugins.length; ++i) {
			Plugin p = plugins[i];
			
			String[] warFiles = p.getWarPaths();
			for (int j = 0; j < warFiles.length; ++j) {
				String warFile = warFiles[j];
				String wKey = "WAR_PATH/" + warFile;
				if (fileMap.containsKey(wKey)) {
					PatchEntry entry = (PatchEntry)fileMap.get(wKey);
					collisions.add(new PatchConflict(warFile, entry.getPath(), p, 0));
				}
			}
			
			String[] libFiles = p.getLibPaths();
			for (int j = 0; j < libFiles.length; ++j) {
				String libFile = libFiles[j];
				String fixedFile = StringUtil.replaceValues(libFile, new String[] { "WEB-INF/ext-impl/ext-impl.jar",
										"WEB-INF/ext-service/ext-service.jar", "WEB-INF/ext-util-bridges/ext-util-bridges.jar", "WEB-INF/ext-util-java/ext-util-java.jar",
										"WEB-INF/ext-util-taglib/ext-util-taglib.jar", "WEB-INF/ext-web/docroot" }, new String[] { "WAR_PATH/WEB-INF/lib/portal-impl.jar", "GLOBAL_LIB_PATH/portal-service.jar", "WAR_PATH/WEB-INF/lib/util-bridges.jar", "WAR_PATH/WEB-INF/lib/util-java.jar", "WAR_PATH/WEB-INF/lib/util-taglib.jar", "WAR_PATH" });
				if (fileMap.containsKey(fixedFile)) {
					PatchEntry entry = (PatchEntry)fileMap.get(fixedFile);
					collisions.add(new PatchConflict(libFile, entry.getPath(), p, 1));
				}
			}
		}
		
		return (PatchConflict[])collisions.toArray(new PatchConflict[collisions.size()]);
	}
}
