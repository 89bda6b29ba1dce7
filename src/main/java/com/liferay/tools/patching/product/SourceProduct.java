/*
 * Installs and reverts patches against a source tree found at the configured source path. All
 * backup, history and installed-patch paths are built under that path. The constructor reads the
 * build number from a ReleaseInfo.java file, and getVersion formats it. installPatches gathers the
 * files to change, backs them up, copies them in, records new files and then records the installed
 * patches. On any failure it calls revertPatches and rethrows, which restores files from
 * patching-backup.zip and deletes the installed-patches record. Both methods unmount TrueVFS in a
 * finally block, whether they succeed or not.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;
import net.java.truevfs.access.TVFS;

import org.apache.log4j.Logger;

public class SourceProduct extends BaseProduct {

	public SourceProduct() throws ConfigurationException {
		// The result is kept in the inherited buildNumber field, so construction fails with
		// ConfigurationException when no supported release can be read.
		_getBuildNumber();
	}

	@Override
	public String getBackupFilename(String backupType, String folderName) {
		// Example: with source path /opt/src, backupType "fix" and folder "lib" this gives
		// "/opt/src/patching-backup-fix.zip/lib", an entry path inside the archive. An unset
		// backupType gives plain "patching-backup.zip", which is the archive revertPatches reads.
		StringBuffer fullPath = new StringBuffer(8);

		fullPath.append(Configuration.getSourcePath());
		fullPath.append("/");
		fullPath.append("patching-backup");

		if (!StringUtil.isNull(backupType)) {
			fullPath.append("-");
			fullPath.append(backupType);
		}

		fullPath.append(".zip");

		fullPath.append("/");
		fullPath.append(folderName);

		return fullPath.toString();
	}

	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	@Override
	public String getInstallationFolderInPatch() {
		return SRC_FOLDER_IN_ARCHIVE;
	}

	@Override
	public String[] getInstalledPatches() throws Exception {
		return getInstalledPatches(Configuration.getSourcePath());
	}

	@Override
	public String getPatchHistoryFilePath() {
		return Configuration.getSourcePath() + "/" +
			"patching-history.txt";
	}

	@Override
	public String getPatchLevelBackupFilename(String folderName) {
		StringBuffer fullPath = new StringBuffer(5);

		fullPath.append(Configuration.getSourcePath());
		fullPath.append("/");
		fullPath.append("patch-level-backup.zip");

		// With no folder name the result is the path of the archive itself.
		if (!StringUtil.isNull(folderName)) {
			fullPath.append("/");
			fullPath.append(folderName);
		}

		return fullPath.toString();
	}

	@Override
	public String getProductType() {
		return "source";
	}

	@Override
	public String getVersion() {
		// The formatted version is cached, so it is built from buildNumber only once.
		if (_version != null) {
			return _version;
		}

		StringBuilder sb = new StringBuilder();

		// _getBuildNumber always stores exactly four characters, which the two inserts below rely
		// on.
		sb.append(buildNumber);

		// Turns a build number such as 6210 into 6.2.10

		sb.insert(1, ".");
		sb.insert(3, ".");

		_version = sb.toString();

		return _version;
	}

	@Override
	public void installPatches(Patch[] patches) throws Exception {
		try {
			// The replacement list is set on PTFile globally; revertPatches swaps in the backup's
			// own list.
			PTFile.setFullFileReplacements(
				PatchUtil.getFullFileReplacements(patches, true));

			// This stays null and is passed unchanged to both backupFiles and addBackupFile.
			String backupId = null;

			Map<String, FileInfo> filesToInstall = getFixesToInstall(
				Configuration.getSourcePath(), patches, _sourcePathTranslator);

			// The total counts two progress steps per file, covering the backup pass and the
			// install pass.
			OutputUtil.initPercentage(
				"Installing patches: ", filesToInstall.size() * 2);

			// Backup must run before installFiles, so a rollback from the catch block below has
			// originals to restore.
			backupFiles(
				patches, Configuration.getSourcePath(), filesToInstall,
				backupId);

			installFiles(Configuration.getSourcePath(), filesToInstall);

			if (firstModification) {
				OutputUtil.ready();
			}

			Set<String> newFiles = PatchUtil.prepareNewFiles(filesToInstall);

			addBackupFile(newFiles, backupId, "new_files.list");

			// This runs last, so patches are recorded as installed only after every file is in
			// place.
			setInstalledPatches(Configuration.getSourcePath(), patches);
		}
		catch (Exception e) {
			// Any failure restores from the backup first, then rethrows the original exception to
			// the caller.
			_log.error("Problem occurred during installation. Rolling back...");

			revertPatches();

			throw e;
		}
		finally {
			// Unmounting commits pending TrueVFS archive changes to disk, on success and on
			// failure alike.
			TVFS.umount();
		}
	}

	@Override
	public boolean isTunnelWebConfigured() {
		return true;
	}

	@Override
	public ExtHookPlugin[] listPlugins() {
		return new ExtHookPlugin[0];
	}

	@Override
	public void revertPatches() throws Exception {
		try {
			// Replacement rules now come from the backup rather than from the patches.
			PTFile.setFullFileReplacements(getBackupFullFileReplacements());

			OutputUtil.initPercentage(
				"Cleaning up: ", readBackupSize(null));

			// Files are restored from the untyped backup archive that getBackupFilename names when
			// backupType is unset.
			revertFilesInFolder(
				Configuration.getSourcePath(),
				Configuration.getSourcePath() + "/" +
					"patching-backup.zip",
				_sourcePathTranslator);

			TFile installedPatchesFile =
				new PTFile(
					Configuration.getSourcePath() + "/" +
						"patching-installed-patches.txt").getFile();

			// The installed-patches record is removed only after the files have been restored.
			if (installedPatchesFile.exists()) {
				FileUtil.delete(installedPatchesFile);
			}

			OutputUtil.ready();
		}
		finally {
			TVFS.umount();
		}
	}

	private String _getBuildNumber() throws ConfigurationException {
		if (buildNumber != null) {
			return buildNumber;
		}

		if (StringUtil.isNull(Configuration.getSourcePath())) {
			throw new ConfigurationException(
				"The source.path property is not set in the configuration " +
					"file.");
		}

		if (StringUtil.isNull(Configuration.getSourcePath())) {
			throw new ConfigurationException(
				"The source.path property is not set in the configuration " +
					"file.");
		}

		// The RELEASE_INFO_60 location is tried first, and RELEASE_INFO_52 only if it does not
		// exist.
		TFile releaseInfo = new PTFile(
			Configuration.getSourcePath() + RELEASE_INFO_60).getFile();

		if (!releaseInfo.exists()) {
			releaseInfo = new PTFile(
				Configuration.getSourcePath() + RELEASE_INFO_52).getFile();

			if (!releaseInfo.exists()) {
				throw new ConfigurationException(
					"Couldn't identify the installation folder: " +
						Configuration.getSourcePath());
			}
		}

		TFileInputStream fis = null;
		BufferedReader br = null;
		InputStreamReader isr = null;

		try {
			fis = new TFileInputStream(releaseInfo);
			isr = new InputStreamReader(fis, "UTF-8");
			br = new BufferedReader(isr);

			String line = null;

			// Scans ReleaseInfo.java for the first known build number
			// declaration holding a supported release

			while ((line = br.readLine()) != null) {
				line = line.trim();

				for (String test : _BUILD_NUMBER_LINES) {
					if (line.startsWith(test)) {
						// Example: "private static final int _PARENT_BUILD_NUMBER = 6210;" yields
						// "6210". A line too short for four characters after the prefix throws,
						// and the outer catch turns that into a ConfigurationException.
						buildNumber = line.substring(
							test.length(), test.length() + 4);

						try {
							int intVal = Integer.parseInt(buildNumber);

							// Non-numeric values or values below 6012 are skipped, and scanning
							// continues with the next prefix and line.
							if (intVal >= 6012) {
								return buildNumber;
							}
						}
						catch (NumberFormatException nfe) {
						}
					}
				}
			}
		}
		catch (Exception e) {
			throw new ConfigurationException(e);
		}
		finally {
			// Close failures are also reported as ConfigurationException.
			try {
				if (br != null) {
					br.close();
				}

				if (isr != null) {
					isr.close();
				}

				if (fis != null) {
					fis.close();
				}
			}
			catch (Exception e) {
				throw new ConfigurationException(e);
			}
		}

		// Reached when the file ends without any accepted build number.
		throw new ConfigurationException(
			"Unknown release in folder " + Configuration.getSourcePath());
	}

	public static final String RELEASE_INFO_52 =
		"/portal-kernel/src/com/liferay/portal/kernel/util/ReleaseInfo.java";

	public static final String RELEASE_INFO_60 =
		"/portal-service/src/com/liferay/portal/kernel/util/ReleaseInfo.java";

	public static final String SRC_FOLDER_IN_ARCHIVE = "src";

	/**
	 * Each trimmed line is tested against these prefixes in order; the four characters after the
	 * first match are taken.
	 */
	private static final String[] _BUILD_NUMBER_LINES = {
		"static String build = \"",
		"private static final int _PARENT_BUILD_NUMBER = ",
		"private static final String _BUILD = \""
	};

	private static Logger _log = Logger.getLogger(SourceProduct.class);
	private static PathTranslator _sourcePathTranslator =
		new SourcePathTranslator();

	/**
	 * Cache for getVersion; it stays null until the first call.
	 */
	private String _version;

}
