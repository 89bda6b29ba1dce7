/*
 * Scans a directory tree for the files that mark one Liferay DXP installation and turns their
 * locations into configuration properties. run picks and normalizes the directory and checks that
 * it exists. autoDiscovery then seeds a map of wanted file names and walks the tree with
 * _findPaths, which passes every entry to _checkPath to record where each name sits.
 * findIncludedFiles turns the filled map into key=value lines. The lines are saved only when no
 * configuration file exists yet; otherwise they are printed, and the exit code tells which case
 * happened.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.util.AllFilenameFilter;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class AutoDiscoveryAction implements PatchingAction {

	@Override
	public int run(Command command) {

		// Exactly one argument selects the directory, none keeps the parent-directory default, and
		// more ends with exit code 1.
		String[] arguments = command.getParameters();

		String selectedDirectory = "../";

		switch (arguments.length) {
		case 1:
			selectedDirectory = arguments[0];

			break;
		case 0:
			_log.info(
				"Directory is not set in command line, using " +
					selectedDirectory);

			break;
		default:
			_log.error("Inadequate argument(s) for the auto-discovery command");
			_log.info("Please run 'help auto-discovery' command for the usage");

			return 1;
		}

		// Separators are made Unix style and doubled slashes collapsed before the existence check,
		// so the scan and every recorded path share one form.
		selectedDirectory = StringUtil.pathNormalizeToUnix(selectedDirectory);

		selectedDirectory = StringUtil.replaceDoubleSlashesWithSlashes(
			selectedDirectory);

		try {
			_verifyParameters(selectedDirectory);
		}
		catch (ConfigurationException ex) {
			return 2;
		}

		return autoDiscovery(selectedDirectory, command);
	}

	@SneakyThrows
	protected static int autoDiscovery(String selectedDirectory, Command command) {
		File file = new File(selectedDirectory);

		_log.info(
			"Auto discovery looks for DXP segments. The selected directory " +
				"is \"" + file.getCanonicalPath() + "\".");

		StringBuffer configurationBuffer = new StringBuffer();

		// Keys are the file names searched for. A null value means not found yet; a found value is
		// the path prefix that ends just before the name.
		Map<String, String> includedFiles = new HashMap<String, String>();

		try {
			_addIncludedFiles(selectedDirectory, includedFiles);

			findIncludedFiles(configurationBuffer, includedFiles);
		}
		catch (ConfigurationException ex) {
			// Reached when a required file is missing or a name was found twice; _checkPath raises
			// the latter through @SneakyThrows, and it passes up through _findPaths and
			// _addIncludedFiles.
			_log.error(ex.getMessage());
			_log.error(
				"Auto discovery has not succeeded. Please specify a directory " +
					"which contains one Liferay DXP installation.");

			return 4;
		}

		File configurationFile = new File(Configuration.getFileName());

		// An existing configuration file is never overwritten: the content is only printed and 7
		// returned, while a failed write returns 6.
		if (!configurationFile.exists()) {
			try {
				FileUtil.write(configurationFile, configurationBuffer.toString());

				_log.info(
					"Configuration has been written into the " +
						configurationFile.getName() + ":\n");

				_log.info(configurationBuffer.toString());

				return 0;
			}
			catch (Exception e) {
				_log.error(
					"Problem writing configuration to file: " +
						configurationFile.getName() + ".",
					e);

				_displayConfigurationWarning(
					configurationBuffer, configurationFile.getName());

				return 6;
			}
		}

		_log.warn(
			"Configuration file already exists: " +
				configurationFile.getName());

		_displayConfigurationWarning(
			configurationBuffer, configurationFile.getName());

		return 7;
	}

	@SneakyThrows
	protected static boolean findIncludedFiles(StringBuffer configuration, Map<String, String> includedFiles) throws ConfigurationException {
		// Every name except the Glowroot plugin jar is required, so one still null aborts
		// discovery.
		for (Map.Entry<String, String> entry : includedFiles.entrySet()) {
			if ("com.liferay.glowroot.plugin.freemarker.jar".equals(entry.getKey())) {
				continue;
			}

			if (StringUtil.isNull(entry.getValue())) {
				throw new ConfigurationException(
					"Could not find Liferay DXP file ( " + entry.getKey() +
						") on the specified path.");
			}
		}

		// global.lib.path is the prefix of portal-kernel.jar itself; the others climb parent
		// directories, one level for the Glowroot jar and upgrade client directories and two for
		// the portal-impl.jar directory.
		String globalLibPath = includedFiles.get("portal-kernel.jar");

		configuration.append(
			"global.lib.path" + "=" + globalLibPath + "\n");

		String glowrootPath = includedFiles.get("com.liferay.glowroot.plugin.freemarker.jar");

		if (!StringUtil.isNull(glowrootPath)) {
			String glowrootDirectory =
				StringUtil.getParentDirPath(glowrootPath, 1);

			configuration.append(
				"glowroot.path" + "=" + glowrootDirectory +
					"\n");
		}
		else {
			_log.info(
				"Glowroot plugin jar was not found on the specified path," +
					" skipping glowroot.path configuration.");
		}

		String liferayHome = includedFiles.get(".liferay-home");

		configuration.append(
			"liferay.home" + "=" + liferayHome + "\n");

		String toolsDbUpgradeClientJar =
			includedFiles.get("com.liferay.portal.tools.db.upgrade.client.jar");

		String dbUpgradeToolsPath = StringUtil.getParentDirPath(toolsDbUpgradeClientJar, 1);

		configuration.append(
			"tools.path" + "=" + dbUpgradeToolsPath + "\n");

		String portalImplJar = includedFiles.get("portal-impl.jar");

		String warPath = StringUtil.getParentDirPath(portalImplJar, 2);

		configuration.append(
			"war.path" + "=" + warPath + "\n");

		return true;
	}

	private static void _addIncludedFiles(String selectedDirectory, Map<String, String> includedFiles) {
		// These keys define the search, because _checkPath only fills in names already present in
		// the map.
		includedFiles.put(".liferay-home", null);

		includedFiles.put("com.liferay.glowroot.plugin.freemarker.jar", null);
		includedFiles.put("portal-impl.jar", null);
		includedFiles.put("portal-kernel.jar", null);
		includedFiles.put("com.liferay.portal.tools.db.upgrade.client.jar", null);

		try {
			_findPaths(
				selectedDirectory, includedFiles, new AllFilenameFilter());
		}
		catch (Exception ex) {
			_log.debug("Problem while looking for DXP files", ex);

			// Rethrown unchanged so a failure stops the walk and reaches autoDiscovery after being
			// logged at debug level.
			throw ex;
		}
	}

	@SneakyThrows
	private static void _checkPath(String resourceDirectory, Map<String, String> includedFiles) {
		for (Map.Entry<String, String> entry : includedFiles.entrySet()) {
			String fileName = entry.getKey();

			// Matching is by suffix of the whole path, so directories such as .liferay-home match
			// as well as files. For "/opt/dxp/.liferay-home" the stored value is its first 22 - 13
			// = 9 characters, "/opt/dxp/".
			if (resourceDirectory.endsWith(fileName)) {
				String value = entry.getValue();

				// A second hit for an already found name means more than one installation lies
				// under the selected directory.
				if (!StringUtil.isNull(value)) {
					throw new ConfigurationException(
						"Found multiple copies of " + fileName +
							", please specify the directory of one DXP " +
								"installation.");
				}

				// Replacing the value of an existing key is not a structural change, so the
				// ongoing entry-set loop is not disturbed.
				includedFiles.put(
					fileName,
					resourceDirectory.substring(
						0, resourceDirectory.length() - fileName.length()));
			}
		}
	}

	private static void _displayConfigurationWarning(StringBuffer configurationBuffer, String configurationFile) {
		_log.info("\nConfiguration:");
		_log.info(configurationBuffer.toString());

		_log.warn(
			"The configuration has not been saved. Please save this to the " +
				configurationFile + " file");
	}

	private static void _findPaths(String resourceDirectory, Map<String, String> includedFiles, FilenameFilter filter) {

		File file = new File(resourceDirectory);

		// The unfiltered listing only detects an unreadable directory, where list returns null;
		// that branch is skipped with a warning instead of failing the scan.
		String[] filesInDirectory = file.list();

		if (filesInDirectory == null) {
			_log.warn(
				"You do not have permission to read the contents of " +
					"directory: " + resourceDirectory);

			return;
		}

		filesInDirectory = file.list(filter);

		for (String fileInDirectory : filesInDirectory) {
			String path =
				StringUtil.concatPathSeparator(resourceDirectory) + fileInDirectory;

			_checkPath(path, includedFiles);

			File tempFile = new File(path);

			boolean isDirectory = tempFile.isDirectory();

			// Symbolic links are not followed, and patching_backup and document_library subtrees
			// are skipped.
			if (isDirectory &&
				!Files.isSymbolicLink(tempFile.toPath()) &&
				!fileInDirectory.equals("patching_backup") &&
				!fileInDirectory.equals("document_library")) {

				_findPaths(path, includedFiles, filter);
			}
		}
	}

	@SneakyThrows
	private void _verifyParameters(String selectedDirectory) throws ConfigurationException {
		// The empty exception only makes run return exit code 2; the message is logged here.
		if (!FileUtil.folderExists(selectedDirectory)) {
			_log.error(
				"The selected directory does not exist: " +
					selectedDirectory);

			throw new ConfigurationException();
		}
	}

	private static Logger _log = Logger.getLogger(AutoDiscoveryAction.class);
}
