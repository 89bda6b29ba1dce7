/*
 * Reads a Liferay portal's version, fixed issues and installed patch from jars in the web app, and
 * installs or reverts patch files in place. The constructor finds the jar folder, loads the
 * portal-impl.jar manifest and reads the installed-patch property, so later calls work from that
 * cached state. installPatch maps each patch path to a portal file, backs up files that already
 * exist, records new files, then copies or deletes the targets. A failure at any step calls
 * revertPatches, which deletes the recorded new files, restores the backups and removes the backup
 * folder.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.exceptions.InvalidPathException;
import com.liferay.tools.patching.patch.Patch;
import com.liferay.tools.patching.patch.dto.HotfixFile;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class Product {

	public static final String BACKUP_SIZE_FILE = "backup-size.txt";

	public static final String INSTALLED_PATCH_KEY = "installed.patches";

	public static final String INSTALLED_PATCHES_FILE =
		"/patching-installed-patches.txt";

	public static final String LIFERAY_FIXED_ISSUES_KEY =
		"Liferay-Portal-Fixed-Issues";

	public static final String NEW_FILES_FILE = "new_files.list";

	public static final String UPDATE_VERSION_DISPLAY_NAME =
		"Liferay-Portal-Version-Display-Name";

	/**
	 * The order is required: _setJarLib must set _jarLibPath before either jar is opened. A
	 * ConfigurationException is rethrown unchanged, and any other failure is wrapped in one.
	 */
	public Product() throws ConfigurationException {
		try {
			_setJarLib();

			_manifest = FileUtil.getManifestMap(_getPortalJar("portal-impl.jar"));

			_version = _safeExtractFromManifestMap(
				UPDATE_VERSION_DISPLAY_NAME, true);

			// Turns a display name such as "7.4 Update 92" into "7.4-u92". A missing manifest key
			// leaves the version as "", because _safeExtractFromManifestMap is called with
			// allowEmpty set to true.
			if (_version.contains(" Update ")) {
				_version = _version.replace(" Update ", "-u");
			}

			_installedPatch = _getInstalledPatch();
		}
		catch (ConfigurationException ce) {
			throw ce;
		}
		catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * Mirrors a patch path under the backup folder and adds ".backup". For example,
	 * "WEB-INF/lib/x.jar" becomes "<war>/WEB-INF/patching_backup/WEB-INF/lib/x.jar.backup". The
	 * two bookkeeping files also pass through here, so they end in ".backup" too.
	 */
	public String getBackupFileName(String filePath) {
		StringBuffer sb = new StringBuffer(5);

		sb.append(Configuration.getWarPath());

		sb.append("/");

		sb.append(_BACKUP_DIR);
		sb.append(filePath);
		sb.append(".backup");

		return sb.toString();
	}

	/**
	 * Returns an empty array rather than a split result when StringUtil.isNull flags the entry.
	 * Entries are split on bare commas and are not trimmed.
	 */
	public String[] getFixedIssues() {
		String fixedIssues = _manifest.get(LIFERAY_FIXED_ISSUES_KEY);

		if (StringUtil.isNull(fixedIssues)) {
			return new String[0];
		}
		else {
			return fixedIssues.split(",");
		}
	}

	public String getHumanVersion() {
		return _version;
	}

	public String getInstalledPatch() {
		return _installedPatch;
	}

	public String getPatchHistoryFilePath() {
		return Configuration.getWarPath() + "WEB-INF/patching-history.txt";
	}

	/**
	 * Lowercases the version and folds "LTS" with its surrounding spaces into a suffix. For
	 * example, "2024.Q1.5 LTS" becomes "2024.q1.5-lts".
	 */
	public String getVersion() {
		String lowerCaseVersion = _version.toLowerCase();

		return lowerCaseVersion.replaceAll("\\s*lts\\s*", "-lts");
	}

	public void installPatch(Patch patch) throws Exception {
		// A null patch returns quietly, with nothing backed up or recorded.
		if (patch == null) {
			return;
		}

		try {
			String warPath = Configuration.getWarPath();
			_log.debug("Installing patches");

			Map<String, FileInfo> files = getFilesToInstall(patch);

			backupFiles(files);

			Set<String> newFiles = PatchUtil.prepareNewFiles(files);

			// New files have no backup to restore, so their patch paths are recorded here, before
			// any copy, for deletion on revert and on a rollback.
			addBackupFile(newFiles, Product.NEW_FILES_FILE);

			installFiles(warPath, files);

			_log.debug("Installation is completed");

			// The installed patch is recorded only after every copy and delete has succeeded.
			setInstalledPatches(warPath + "WEB-INF/", patch);
		}
		catch (Exception e) {
			_log.error("Problem occurred during installation. Rolling back...");

			_log.debug(e, e);

			// Any exception triggers a full revert of all backups, not only those of this patch.
			// The original exception is then rethrown.
			revertPatches();

			throw e;
		}
	}

	/**
	 * Returns false when no installed patch could be read, since the recorded value is then null.
	 */
	public boolean isInstalled(Patch patch) {
		return Objects.equals(patch.toString(), getInstalledPatch());
	}

	public void revertFilesInFolder(
			String rootPath, String backupPath, PathTranslator pathTranslator)
		throws Exception {

		try {
			File backupFolder = new File(backupPath);

			// When there is no backup folder there is also no new-files list, so nothing is
			// removed or restored.
			if ((!backupFolder.exists())) {
				return;
			}

			if (_log.isDebugEnabled()) {
				_log.debug(
					new StringBuilder()
						.append(" Reverting folder: '")
						.append(rootPath)
						.append("'")
						.toString());
			}

			// This must run before deleteRecursively below, because the list of new files is
			// stored inside the backup folder.
			removeNewFiles(pathTranslator);

			revertFiles(
				backupFolder.getCanonicalPath(), backupFolder, pathTranslator);

			FileUtil.deleteRecursively(backupPath);
		}
		catch (Exception e) {
			_log.debug(e, e);

			throw e;
		}
	}

	public void revertPatches() throws Exception {
		File webAppFolder = new File(Configuration.getWarPath());

		revertFilesInFolder(
			webAppFolder.getCanonicalPath(),
			webAppFolder + "/" + _BACKUP_DIR, _portalPathTranslator);
	}

	protected void addBackupFile(Set<String> files, String backupFileName) {
		if (files == null) {
			return;
		}

		File newFiles = new File(getBackupFileName(backupFileName));

		FileUtil.write(newFiles, files);
	}

	protected void backupFile(File file, String filePath) {
		File backup = new File(getBackupFileName(filePath));

		// An existing backup is never overwritten, so the first, unpatched copy survives repeated
		// installs.
		if (!backup.exists()) {
			FileUtil.copy(file, backup);
		}
	}

	protected void backupFiles(Map<String, FileInfo> files) {
		for (FileInfo fileInfo : files.values()) {
			// Only files that already exist are backed up; new files are deleted on revert
			// instead.
			if (!fileInfo.isNewFile()) {
				backupFile(fileInfo.getOriginalFile(), fileInfo.getPatchPath());
			}
		}

		File backupSizeFile = new File(getBackupFileName(BACKUP_SIZE_FILE));

		int backupSize = readBackupSize();

		// readBackupSize returns -1 when the file is missing or unreadable, so the count restarts
		// at zero. For example, a stored 3 plus a 5-file patch writes 8; new and removed files
		// count too.
		if (backupSize < 0) {
			backupSize = 0;
		}

		FileUtil.write(
			backupSizeFile, String.valueOf(files.size() + backupSize));
	}

	protected Map<String, FileInfo> getFilesToInstall(Patch patch) {
		Map<String, FileInfo> files = new HashMap<>();

		List<String> filePaths = new ArrayList<>();

		for (HotfixFile hotfixFile : patch.getAddedFiles()) {
			filePaths.add(hotfixFile.getPath());
		}

		for (Path path : patch.getRemovedFiles()) {
			filePaths.add(path.toString());
		}

		// Added and removed paths share one map keyed by patch path. A path in both lists
		// collapses to a single entry with removedFile set.
		for (String filePath : filePaths) {
			File outputFile = null;

			try {
				outputFile = new File(_portalPathTranslator.patcherToPortal(filePath));
			}
			catch (InvalidPathException ipe) {
				_log.error("Invalid path in patch: " + filePath);

				continue;
			}

			File patchFile = patch.getFile("binaries/" + filePath);

			boolean newFile = false;

			// A target that does not yet exist is marked new, so it is recorded for deletion
			// instead of being backed up.
			if (!outputFile.exists()) {
				newFile = true;
			}

			List<Path> removedFiles = patch.getRemovedFiles();

			boolean removedFile = removedFiles.contains(Paths.get(filePath));

			files.put(filePath, new FileInfo(
				patchFile, outputFile, patch, filePath, newFile, removedFile));
		}

		return files;
	}

	protected Set<String> getNewFiles() {
		File file = new File(getBackupFileName(Product.NEW_FILES_FILE));

		return FileUtil.readIntoSet(file);
	}

	protected void installFiles(
		String webInfPath, Map<String, FileInfo> files) {

		if (_log.isDebugEnabled()) {
			_log.debug("Installing files in " + webInfPath);
		}

		// The map is a HashMap, so files are written in no set order.
		for (Map.Entry<String, FileInfo> me : files.entrySet()) {
			String key = me.getKey();

			FileInfo fileInfo = me.getValue();

			File patchFile = fileInfo.getPatchFile();

			File originalFile = fileInfo.getOriginalFile();

			if (fileInfo.isRemovedFile()) {
				FileUtil.delete(originalFile);

				_log.debug(key + " has been deleted");

				continue;
			}

			FileUtil.copy(patchFile, originalFile);

			_log.debug(key + " has been overridden.");
		}
	}

	protected boolean isReversionIncluded(String relativeFilePath) {
		// Arrays.binarySearch requires REVERSION_EXCLUDED_FILES to be sorted, and its two entries
		// are in ascending order.
		if (Arrays.binarySearch(
				REVERSION_EXCLUDED_FILES, relativeFilePath) < 0) {

			return true;
		}

		return false;
	}

	protected int readBackupSize() {
		try {
			File backupSizeFile = new File(getBackupFileName(BACKUP_SIZE_FILE));

			if (!backupSizeFile.exists()) {
				return -1;
			}

			String text = FileUtil.read(backupSizeFile);

			return Integer.parseInt(text);
		}
		catch (Exception e) {
			_log.debug(
				"Could not read the backup size file: " + e.getMessage());

			return -1;
		}
	}

	protected void removeNewFiles(PathTranslator pathTranslator)
		throws Exception {

		Set<String> newFiles = getNewFiles();

		for (String newFile : newFiles) {
			File file = new File(pathTranslator.patcherToPortal(newFile));

			if (file.exists()) {
				FileUtil.delete(file);

				_log.debug(file.getCanonicalPath() + " has been deleted.");
			}
		}
	}

	protected void revertFiles(
			String backupPath, File folder, PathTranslator pathTranslator)
		throws Exception {

		if (folder.listFiles() == null) {
			_log.debug(
				"There was a problem with the folder: " +
					folder.getCanonicalPath());

			return;
		}

		// Walks the backup tree recursively; each backup file maps back to its portal path. For
		// example, "<backup>/WEB-INF/lib/x.jar.backup" yields "WEB-INF/lib/x.jar".
		for (File file : folder.listFiles()) {
			if (file.isFile()) {
				String filePath = StringUtil.pathNormalizeToUnix(file.getCanonicalPath());

				// The extra character skips the separator after the canonical backup root.
				String relativeFilePath =
					filePath.substring(backupPath.length() + 1);

				// Strip the ".backup" suffix

				relativeFilePath = relativeFilePath.substring(
					0, relativeFilePath.length() - 7);

				// The bookkeeping files strip down to "backup-size.txt" and "new_files.list" and
				// are excluded here, so they are never copied into the portal.
				if (isReversionIncluded(relativeFilePath)) {
					File originalFile = new File(pathTranslator.patcherToPortal(relativeFilePath));

					try {
						// The write check is bypassed when Configuration allows skipping it. A
						// missing target is logged and its FileNotFoundException rethrown, which
						// stops the revert.
						if (!FileUtil.canWrite(originalFile) &&
								!Configuration.isSkipWritePermissionCheck()) {

							throw new IOException(
								"\nThere's no write permission for the " +
									"following file: " +
										originalFile.getCanonicalPath());
						}
					}
					catch (FileNotFoundException fnfe) {
						_log.error(
							"\nMissing portal file: " +
								originalFile.getCanonicalPath());

						throw fnfe;
					}

					FileUtil.revertNative(file, originalFile);

					_log.debug(relativeFilePath + " has been reverted");
				}
			}
			else {
				revertFiles(backupPath, file, pathTranslator);
			}
		}
	}

	protected void setInstalledPatches(String warPath, Patch patch) {
		File file = new File(warPath + Product.INSTALLED_PATCHES_FILE);

		FileUtil.write(file, patch.toString(), true, false);
	}

	/**
	 * Names of the bookkeeping files as they appear after the ".backup" suffix is stripped; kept
	 * sorted for binarySearch.
	 */
	protected static final String[] REVERSION_EXCLUDED_FILES = {
		"backup-size.txt", "new_files.list"
	};

	/**
	 * Any failure to open the jar or read the property yields null rather than an exception.
	 */
	private String _getInstalledPatch() {
		try {
			try (JarFile jarFile = _getPortalJar("portal-patcher-properties.jar")) {
				return FileUtil.readPropertyFromJar(jarFile, "patcher.properties", "installed.patches");
			}
		}
		catch (Exception e) {
		}

		return null;
	}

	/**
	 * Throws a ConfigurationException naming the jar and the folder when the jar is absent.
	 */
	private JarFile _getPortalJar(String jarName) throws Exception {
		Path libJar = Paths.get(_jarLibPath.toString() + File.separator + jarName);

		if (!Files.exists(libJar)) {
			throw new ConfigurationException(
				"Could not find " + jarName + " in " +
					_jarLibPath.toString());
		}

		return new JarFile(libJar.toFile());
	}

	private String _safeExtractFromManifestMap(
			String key, boolean allowEmpty)
		throws Exception {

		if (_manifest.containsKey(key)) {
			return _manifest.get(key);
		}
		else if (allowEmpty) {
			return "";
		}
		else {
			throw new Exception(
				key + " is missing from Liferay Product metadata");
		}
	}

	/**
	 * Prefers WEB-INF/shielded-container-lib over WEB-INF/lib when both exist.
	 */
	private void _setJarLib() throws ConfigurationException {
		Path dxpLibPath = Paths.get(Configuration.getWarPath() + "WEB-INF/lib");

		Path shieldedContainerLibPath = Paths.get(Configuration.getWarPath() + "WEB-INF/shielded-container-lib");

		if (Files.exists(shieldedContainerLibPath)) {
			_jarLibPath = shieldedContainerLibPath;
		}
		else if (Files.exists(dxpLibPath)) {
			_jarLibPath = dxpLibPath;
		}
		else {
			throw new ConfigurationException(
				"Could not find portal.impl.jar");
		}
	}

	private static final String _BACKUP_DIR =
		"WEB-INF/patching_backup/";

	private static Logger _log = Logger.getLogger(Product.class);

	/**
	 * Shared by install and revert, so patch paths map to the same portal files in both
	 * directions.
	 */
	private static PathTranslator _portalPathTranslator = new BinaryPathTranslator();

	private String _installedPatch;

	private Path _jarLibPath;

	/**
	 * Filled once in the constructor from portal-impl.jar and read by the version and fixed-issue
	 * lookups.
	 */
	private final Map<String, String> _manifest;

	private String _version;

}
