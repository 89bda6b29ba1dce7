/*
 * Shared base for products handled by the patching tool: it collects the files that a set of
 * patches will replace, delete, append to or trim, backs up the originals, applies the changes,
 * and restores them later from a backup archive. getFixesToInstall builds a map of FileInfo
 * entries from the patches. backupFiles copies the current portal files, so it captures the
 * originals only when it runs before installFiles. revertFilesInFolder undoes an installation by
 * deleting files the patches added and copying the backup tree back over the portal. Files are
 * handled through TrueVFS TFile, so paths may point inside archives as if they were folders, and
 * the instance fields buildNumber and firstModification carry state between calls.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.DeleteFileEntry;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.comparator.InstallFileComparator;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.exceptions.InvalidPathException;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileOutputStream;

import org.apache.log4j.Logger;

public abstract class BaseProduct implements Product {

	public void backupInstalledPatchLevel(Patch[] patches)
		throws Exception {

		// Clearing the old archive first keeps files from an earlier patch level out of the new
		// backup.
		removePatchLevelBackupArchive();

		// Each patch file is copied under its bare file name, so two patches with the same file
		// name end up on the same backup entry.
		for (Patch patch : patches) {
			TFile patchFile = new PTFile(patch.getFileName()).getFile();

			TFile backupFile = new PTFile(
				getPatchLevelBackupFilename(
					FileUtil.getFileName(patch.getFileName()))).getFile();

			FileUtil.copy(patchFile, backupFile);
		}
	}

	@Override
	public String[] getFixedIssues() throws Exception {
		// The base level reports no fixed issues.
		return new String[0];
	}

	/**
	 * Parses buildNumber on every call, so a null or non-numeric value throws
	 * NumberFormatException. For example, "7010" gives true and "6210" gives false.
	 */
	public boolean isLiferay7() {
		if (Integer.parseInt(buildNumber) >= 7000) {
			return true;
		}

		return false;
	}

	@Override
	public void removePatchLevelBackupArchive() throws Exception {
		TFile backupArchive = new TFile(getPatchLevelBackupFilename(""));

		TFile backup = FileUtil.archiveAsAFile(backupArchive);

		// A missing archive is not an error; deletion and logging happen only when it exists.
		if (backup.exists()) {
			FileUtil.delete(backup);

			_log.debug(
				"Patch level archive file has been deleted:" +
					backup.getCanOrAbsPath());
		}
	}

	/**
	 * Does nothing when the backup archive is absent. Otherwise it deletes the files the patches
	 * added, restores the backed-up originals, and only then removes the archive.
	 */
	public void revertFilesInFolder(
			String basePath, String backupArchive,
			PathTranslator translator)
		throws Exception {

		try {
			TFile backupArchiveFile = new PTFile(backupArchive).getFile();

			if (backupArchiveFile.exists()) {
				if (_log.isDebugEnabled()) {
					_log.debug(" Reverting folder: '" + basePath + "'");
				}

				removeNewFiles(basePath, translator);

				// Reverting files

				revertFiles(
					backupArchiveFile.getCanonicalPath(), backupArchiveFile,
					translator);

				// Remove backup folder

				FileUtil.archiveAsAFile(backupArchiveFile).rm_r();
			}
		}
		catch (Exception e) {
			_log.debug(e, e);

			// Rethrown after logging, so the caller still sees the failure.
			throw e;
		}
	}

	/**
	 * Reads the installed patch list stored under path as space-separated ids. Empty or null text
	 * yields an empty array, and the text is split on single spaces.
	 */
	protected static String[] getInstalledPatches(String path)
		throws Exception {

		String[] installedPatches = new String[0];

		TFile installedPatchesFile =
			new PTFile(path + INSTALLED_PATCHES_FILE).getFile();

		String installedPatchesText = FileUtil.read(installedPatchesFile);

		if (installedPatchesText != null && installedPatchesText.length() > 0) {
			installedPatches = installedPatchesText.split(" ");
		}

		return installedPatches;
	}

	/**
	 * Writes raw bytes to the backup entry; the stream is closed in the finally block even when
	 * the write fails.
	 */
	protected void addBackupFile(
			byte[] data, String backupId, String fileName)
		throws Exception {

		TFile file =
			new PTFile(getBackupFilename(backupId, fileName)).getFile();

		TFileOutputStream fos = null;

		try {
			fos = new TFileOutputStream(file);

			fos.write(data);
		}
		finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	protected void addBackupFile(
			Set<String> lines, String backupId, String fileName)
		throws Exception {

		// A null set writes no file at all.
		if (lines == null) {
			return;
		}

		TFile file =
			new PTFile(getBackupFilename(backupId, fileName)).getFile();

		FileUtil.write(file, lines);
	}

	/**
	 * Copies the portal file into the backup only when no backup of that name exists yet, so the
	 * first copy taken is kept even if the file is backed up again.
	 */
	protected void backupFile(
			String basePath, TFile portalFile, String filename,
			String backupId, PathTranslator translator)
		throws IOException {

		// Source products store backups under the portal path. A failed translation is ignored and
		// the untranslated patch path is used instead.
		try {
			if (ProductUtil.isSourceProduct()) {
				filename = translator.patcherToPortal(filename);
			}
		}
		catch (ConfigurationException | InvalidPathException e) {

			//Do nothing

		}

		TFile backupFile = new TFile(getBackupFilename(backupId, filename));

		if (!backupFile.exists()) {
			FileUtil.copy(portalFile, backupFile);
		}
	}

	/**
	 * @param patches - The list of patches that are going to be installed
	 * @param basePath - The folder where the files are going to be installed
	 */
	protected void backupFiles(
			Patch[] patches, String basePath,
			Map<String, FileInfo> filesToInstall, String backupId)
		throws Exception {

		PathTranslator translator = new BackupPathTranslator();

		for (FileInfo file : filesToInstall.values()) {
			// New files have no original to back up, and blacklisted paths are skipped. Progress
			// is still counted once for every entry.
			if (!file.isNewFile() &&
				!PatchUtil.isBlackListedPath(file, this)) {

				backupFile(
					basePath, file.getOriginalFile(), file.getPatchPath(),
					backupId, translator);
			}

			OutputUtil.add();
		}

		// Add the number of files recorded by a previous backup
		TFile backupSizeFile =
			new PTFile(
				getBackupFilename(backupId, BACKUP_SIZE_FILE)).getFile();

		// The earlier count is read with a null backup id; -1 (missing or unreadable) is clamped
		// to 0. For example, 12 files to install plus 30 recorded gives 42.
		int backupSize = readBackupSize(null);

		if (backupSize < 0) {
			backupSize = 0;
		}

		FileUtil.write(
			backupSizeFile, String.valueOf(filesToInstall.size() + backupSize));

		// Stores the full-file replacements of these patches next to the backup, for
		// getBackupFullFileReplacements to read back.
		addBackupFile(
			PatchUtil.getFullFileReplacements(patches, true), backupId,
			FULL_FILES_FILE);
	}

	/**
	 * Reads the stored full-file list with a null backup id. For Liferay 7 builds, four fixed jar
	 * names are added to it.
	 */
	protected Set<String> getBackupFullFileReplacements()
		throws IOException {

		Set<String> fullFiles =
			FileUtil.readIntoSet(
				new PTFile(
					getBackupFilename(null, FULL_FILES_FILE)).getFile());

		_addBackupFakeFullSizeFiles(fullFiles);

		return fullFiles;
	}

	protected Map<String, FileInfo> getFixesToInstall(
			String basePath, Map<Patch, List<String>> patches,
			PathTranslator pathTranslator)
		throws Exception {

		// The full-file replacements are set on PTFile before any PTFile is built in the loop
		// below.
		PTFile.setFullFileReplacements(
			PatchUtil.getFullFileReplacements(
				patches.keySet().toArray(new Patch[] {}), true));

		Map<String, FileInfo> filesToInstall = new HashMap<String, FileInfo>();

		TFile basePathFile = new PTFile(basePath).getFile();

		String canonicalBasePath = basePathFile.getCanonicalPath();

		// Plain entries are keyed by the patch path, so a later patch in iteration order
		// overwrites an earlier one for the same file. Append and remove keys include the manifest
		// id, so every patch keeps its own entry.
		for (Patch patch : patches.keySet()) {
			for (String filename : patches.get(patch)) {
				TFile portalFile = null;
				TFile patchedFile = null;

				try {
					portalFile =
						new PTFile(
							pathTranslator.patcherToPortal(filename)).getFile();
				}
				catch (InvalidPathException ipe) {
					_log.debug("Invalid path in patch: " + filename);

					continue;
				}

				if (patch.isOptionalFile(filename) && !portalFile.exists()) {
					_log.debug(
						"Skipping to patch a non-existent optional file: " +
						portalFile.getName());

					continue;
				}

				// For a hookable file whose portal backup copy exists, that copy becomes the
				// target, leaving the hook's version in place.
				if (isHookableFile(filename)) {
					TFile hookPortalFile =
						FileUtil.getPortalJspBackupFile(portalFile);

					if (hookPortalFile.exists()) {
						String hookedFileName = portalFile.getCanonicalPath();

						if (hookedFileName.startsWith(canonicalBasePath)) {
							// The +1 drops the separator. For example, base "/opt/portal" and
							// "/opt/portal/html/a.jsp" give "html/a.jsp".
							hookedFileName = hookedFileName.substring(
								canonicalBasePath.length() + 1);
						}

						portalFile = hookPortalFile;

						_log.debug(
							"The file " + hookedFileName + " was changed by a hook. " +
							"Only the original version of the file will be " +
							"overridden. Please merge the changes to your " +
							"custom development. [" + patch.getId() + "]");
					}
				}

				boolean modifying = false;

				// properties, indexes, and jdk6 (source translator only) are read from the patch
				// root. Every other file is read from under the installation folder inside the
				// patch.
				if (filename.startsWith("properties") ||
					filename.startsWith("indexes") ||
					((filename.startsWith("jdk6") &&
					 (pathTranslator instanceof SourcePathTranslator)))) {

					modifying = true;
				}

				boolean markedForDeletion = false;

				if (patch.isMarkedForDeletion(filename)) {
					// A null patched file is what installFiles treats as a deletion.
					patchedFile = null;

					markedForDeletion = true;
				}
				else if (modifying) {
					patchedFile = patch.getFile(filename);
				}
				else {
					patchedFile = patch.getFile(
						getInstallationFolderInPatch() + "/" + filename);
				}

				boolean newFile = false;

				if (!portalFile.exists()) {
					newFile = true;
				}

				if (markedForDeletion && newFile) {
					_log.debug(
						"Skipping " + portalFile.getName() +
						" because it's marked for deletion and as a new file " +
						"at the same time");

					// Deleting a file that does not exist is a no-op. The remove also drops any
					// plain entry an earlier patch put in for the same path.
					filesToInstall.remove(filename);

					continue;
				}

				boolean appending = false;
				boolean removing = false;

				// Modifying paths containing "/remove." become removals and the others become
				// appends. jdk6 files fall through to a plain replacement key.
				if (modifying) {
					if (filename.contains("/remove.")) {
						removing = true;
					}
					else if (!filename.startsWith("jdk6")) {
						appending = true;
					}
				}

				if (appending) {
					filesToInstall.put(
						"~append#" + patch.getManifestId() + "#" + filename,
						new FileInfo(
							patchedFile, portalFile, patch, filename,
							true, false, newFile, markedForDeletion));
				}
				else if (removing) {
					filesToInstall.put(
						"~remove#" + patch.getManifestId() + "#" + filename,
						new FileInfo(
							patchedFile, portalFile, patch, filename,
							false, true, newFile, markedForDeletion));
				}
				else {
					filesToInstall.put(
						filename,
						new FileInfo(
							patchedFile, portalFile, patch, filename,
							false, false, newFile, markedForDeletion));
				}
			}

			_log.debug("Getting started to install: " + patch.getName());
		}

		return filesToInstall;
	}

	protected Map<String, FileInfo> getFixesToInstall(
			final String basePath, final Patch[] patches,
			final PathTranslator pathTranslator)
		throws Exception {

		Map<Patch, List<String>> filesToInstall =
			new LinkedHashMap<Patch, List<String>>();

		// Deleted file names are listed before the patch's other files. The LinkedHashMap keeps
		// patches in array order, so later patches win on shared plain keys.
		for (Patch patch : patches) {
			List<String> fileNames = new ArrayList<String>();

			for (DeleteFileEntry deleteFileEntry : patch.getDeletedFiles()) {
				fileNames.add(deleteFileEntry.getFileName());
			}

			fileNames.addAll(patch.getFiles(this));

			filesToInstall.put(patch, fileNames);
		}

		return getFixesToInstall(basePath, filesToInstall, pathTranslator);
	}

	protected Set<String> getNewFiles(String backupId)
		throws Exception {

		TFile newFilesFile =
			new PTFile(
				getBackupFilename(backupId, NEW_FILES_FILE)).getFile();

		return FileUtil.readIntoSet(newFilesFile);
	}

	protected void installFiles(
			final String basePath, Map<String, FileInfo> filesToInstall)
		throws Exception {

		boolean indexesModified = false;

		if (_log.isDebugEnabled()) {
			_log.debug(
				"Installing files in " +
					Configuration.getProperty("patching.mode") + " mode.");

			_log.debug("Install folder: '" + basePath + "'.");
		}

		// Entries are applied in InstallFileComparator order, not in map order.
		Set<String> files = new TreeSet<String>(new InstallFileComparator());

		files.addAll(filesToInstall.keySet());

		for (String filename : files) {
			boolean appending = false;
			boolean removing = false;

			final FileInfo entry = filesToInstall.get(filename);

			if (filename.contains("~append#")) {
				// Keeps the text after the last '#'. For example,
				// "~append#12#properties/a.properties" gives "properties/a.properties".
				filename = filename.substring(filename.lastIndexOf("#") + 1);
				appending = true;

				if (_isIndexesModified(filename)) {
					indexesModified = true;
				}
			}
			else if (filename.contains("~remove#")) {
				filename = filename.substring(filename.lastIndexOf("#") + 1);
				removing = true;

				if (_isIndexesModified(filename)) {
					indexesModified = true;
				}
			}

			TFile patchedFile = entry.getPatchFile();

			TFile portalFile = entry.getOriginalFile();

			// Deletion entries from getFixesToInstall carry no patched file.
			if (patchedFile == null) {
				FileUtil.delete(portalFile);

				OutputUtil.add();

				_log.debug(filename + " has been deleted");

				continue;
			}
			else if (!appending && !removing) {
				FileUtil.copy(patchedFile, portalFile);

				OutputUtil.add();
			}
			else {
				// firstModification is never reset here, so the sync message prints once per
				// instance across calls.
				if (firstModification) {
					firstModification = false;

					OutputUtil.ready();

					System.out.println(
						"Syncing..." + StringPool.LINE_SEPARATOR);
				}

				// On Liferay 7, append and remove entries change no file; they are only logged.
				// Before that, appending to a missing file copies it whole.
				if (appending && !isLiferay7()) {
					if (portalFile.exists()) {
						FileUtil.appendFile(patchedFile, portalFile, filename);
					}
					else {
						FileUtil.copy(patchedFile, portalFile);
					}
				}
				else if (removing && !isLiferay7()) {
					FileUtil.removeFileContent(patchedFile, portalFile);
				}
			}

			_log.debug("  " + filename + " has been overridden.");
		}

		// Set when any appended or removed file is an indexes .sql file.
		if (indexesModified) {
			OutputUtil.addDisclaimer(
				"The patches contain database index modification. " +
					"Run the patching tool with the index-info parameter " +
						"for more information.");
		}
	}

	protected boolean isHookableFile(String filePath) {
		// Only paths containing "/WEB-INF/" are excluded. A path starting with "WEB-INF/" and no
		// leading slash counts as hookable.
		if (filePath.contains("/WEB-INF/")) {
			return false;
		}

		return true;
	}

	protected boolean isReversionIncluded(String fileRelativePath) {
		// Binary search needs REVERSION_EXCLUDED_FILES sorted, which its current order is. The
		// whole relative path is compared, so only top-level entries of the backup match.
		return Arrays.binarySearch(
			REVERSION_EXCLUDED_FILES, fileRelativePath) < 0;
	}

	/**
	 * Returns -1 both when the file is missing and when reading or parsing fails, so callers
	 * cannot tell the two cases apart.
	 */
	protected int readBackupSize(String backupId) {
		try {
			TFile backupSizeFile =
				new PTFile(
					getBackupFilename(backupId, BACKUP_SIZE_FILE)).getFile();

			if (!backupSizeFile.exists()) {
				return -1;
			}

			String number = FileUtil.read(backupSizeFile);

			return Integer.parseInt(number);
		}
		catch (Exception e) {
			_log.debug("Couldn't read the backup size file: " + e.getMessage());

			return -1;
		}
	}

	protected void removeNewFiles(
			String basePath, PathTranslator translator)
		throws Exception {

		// The new-file list is read with a null backup id.
		Set<String> newFiles = getNewFiles(null);

		for (String fileName : newFiles) {
			TFile portalFile =
				new PTFile(translator.patcherToPortal(fileName)).getFile();

			if (portalFile.exists()) {
				FileUtil.delete(portalFile);

				_log.debug(
					"  " + portalFile.getCanonicalPath() + " has been " +
						"deleted.");

				// After a deletion empties an archive that held the file, the archive itself is
				// deleted too.
				if (portalFile.getParentFile().isArchive()) {
					TFile archive = portalFile.getParentFile();

					if ((archive != null) && (archive.listFiles().length == 0)) {
						FileUtil.delete(archive);

						_log.debug(
							"  " + archive.getCanonicalPath() + " archive " +
								"has been deleted.");
					}
				}
			}
		}
	}

	/**
	 * Walks the backup tree recursively. folderPrefix stays the root path, so every relative path
	 * is measured from it. For example, prefix "/b/bk.zip" and file "/b/bk.zip/html/a.jsp" give
	 * "html/a.jsp".
	 */
	protected void revertFiles(
			String folderPrefix, TFile folder, PathTranslator translator)
		throws Exception {

		if (folder.listFiles() == null) {
			_log.debug(
				"There was a problem with the folder: " +
					folder.getCanonicalPath());

			return;
		}

		// The tunnel-web backup folder is skipped when tunnel-web is not configured.
		if (!isTunnelWebConfigured() &&
			folder.getName().equals("TUNNEL_WEB_PATH")) {

			_log.debug("Tunnel-web is missing. Skip revert of tunnel-web files");

			return;
		}

		TFile[] files = folder.listFiles();

		for (File child : files) {
			TFile backupFile = new PTFile(child).getFile();

			if (backupFile.isFile()) {
				// Normalizing to Unix separators lets the relative path be compared with the
				// exclusion list and the "/WEB-INF/" test.
				String fileAbsolutePath = StringUtil.pathNormalizeToUnix(
					backupFile.getCanonicalPath());

				String fileRelativePath = fileAbsolutePath.substring(
					folderPrefix.length() + 1);

				TFile portalFile = null;
				boolean hookedFile = false;

				if (isReversionIncluded(fileRelativePath)) {

					if (!isHookableFile(fileRelativePath)) {

						portalFile = new PTFile(
							translator.patcherToPortal(
								fileRelativePath)).getFile();
					}
					else {
						String fileExtension =
							FileUtil.getExtension(fileRelativePath);

						// Builds the hook's ".portal" variant name by putting ".portal" in front
						// of the trailing extension text. If that file exists, the backup goes to
						// it and the hooked file is left alone.
						String portalJspName = fileRelativePath.replaceFirst(
							fileExtension + "$",
							".portal" + fileExtension);

						portalFile = new PTFile(
							translator.patcherToPortal(
								portalJspName)).getFile();

						if (portalFile.exists()) {
							hookedFile = true;
						}
						else {
							portalFile = new PTFile(
								translator.patcherToPortal(
									fileRelativePath)).getFile();
						}
					}

					try {
						// Write permission is checked before copying unless the configuration
						// skips the check. A missing portal file is logged and rethrown.
						if (!FileUtil.canWrite(portalFile) &&
							!Configuration.isSkipWritePermissionCheck()) {

							throw new IOException(
								"\nThere's no write permission for the " +
									"following file: " +
										portalFile.getCanonicalPath());
						}
					}
					catch (FileNotFoundException fnfe) {
						_log.error(
							"\nMissing portal file: " +
								portalFile.getCanonicalPath());

						throw fnfe;
					}

					OutputUtil.add();

					FileUtil.copy(backupFile, portalFile);

					if (!hookedFile) {
						_log.debug(
							"  " + fileRelativePath + " has been reverted.");
					}
					else {
						_log.debug(
							"  Only 'portal' file has been reverted for " +
								fileRelativePath + ", because it had been " +
									"replaced by a hook. To avoid this message, " +
										"please read the documentation.");
					}
				}
			}
			else {
				// Subfolders recurse with the same root prefix.
				revertFiles(folderPrefix, backupFile, translator);
			}
		}
	}

	protected void setInstalledPatches(String path, Patch[] patches)
		throws Exception {

		// Writes the ids space-separated, the format that getInstalledPatches splits.
		String installedPatchesValue = StringUtil.merge(patches, " ");

		TFile installedPatchesFile =
			new PTFile(path + INSTALLED_PATCHES_FILE).getFile();

		FileUtil.write(installedPatchesFile, installedPatchesValue, true, false);
	}

	public static final String BACKUP_SIZE_FILE = "backup-size.txt";

	public static final String FULL_FILES_FILE = "full_files.list";

	public static final String INSTALLED_PATCHES_FILE =
		"/patching-installed-patches.txt";

	public static final String NEW_FILES_FILE = "new_files.list";

	public static final String PLUGIN_DEPENDENCIES_FILE =
		"plugin_dependencies.xml";

	/**
	 * Must stay sorted for the binary search in isReversionIncluded.
	 */
	protected static final String[] REVERSION_EXCLUDED_FILES = {
		BACKUP_SIZE_FILE, FULL_FILES_FILE, NEW_FILES_FILE,
		PLUGIN_DEPENDENCIES_FILE
	};

	/**
	 * Read by isLiferay7 and must hold a numeric build number.
	 */
	protected String buildNumber;
	/**
	 * Starts true and is cleared by the first append or remove entry in installFiles.
	 */
	protected boolean firstModification = true;
	protected String[] installedPatches;

	private void _addBackupFakeFullSizeFiles(Set<String> fullFiles) {
		List<String> fakeFileList = Arrays.asList(
			"/jsonrpc.jar",
			"/fastutil.jar",
			"/jspwiki.jar",
			"/oscache.jar"
		);

		// The fixed jar names are added only on Liferay 7 builds.
		if (isLiferay7()) {
			fullFiles.addAll(fakeFileList);
		}
	}

	private boolean _isIndexesModified(String filename) {
		// True only for files under indexes that end in .sql.
		return filename.startsWith("indexes") && filename.endsWith(".sql");
	}

	private static Logger _log = Logger.getLogger(BaseProduct.class);

}
