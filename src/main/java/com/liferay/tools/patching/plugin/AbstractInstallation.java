package com.liferay.tools.patching.plugin;

import com.liferay.tools.patching.InvalidPathException;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.patchset.FileEntry;
import com.liferay.tools.patching.patchset.FileProgress;
import com.liferay.tools.patching.patchset.IoUtil;
import com.liferay.tools.patching.text.Platform;

import de.schlichtherle.io.File;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Base for installers: collects the files touched by a set of patches, backs up the originals,
 * installs or appends the patched content, and reverts an installation from a backup folder.
 */
public abstract class AbstractInstallation implements Installation {

    /* bookkeeping files of a backup folder, sorted for binary search */
    private static String[] metadataFileNames = {"backup-size.txt", "full_files.list", "new_files.list", "plugin_dependencies.xml"};

    private static Logger logger = Logger.getLogger(AbstractInstallation.class);

    protected String installFolder;
    protected String[] patchNames;

    /* tracks which files already received the appended-changes header in this run */
    private static Set appendedFiles = new HashSet();

    /**
     * Default is no installed fixes; subclasses that record some override this.
     */
    public String[] getInstalledFixes() {
        return new String[0];
    }

    /**
     * Reverts the files, based on the content of the backup folder provided in folderPath.
     * 
     * All the new files that were not present in the original application are deleted.
     * All other files are copied back to reverse the effects of a patch.
     */
    public final void revertFolder(String installFolderPath, String folderPath,
            PathResolver pathResolver) {
        // Nothing happens when the backup folder does not exist.
        File folder = new File(folderPath);

        if (folder.exists()) {
            if (logger.isDebugEnabled()) {
                logger.debug(" Reverting folder: '" + installFolderPath + "'");
            }

            // Files are copied back first, then new files are deleted, and the backup folder goes
            // last. Since revertFiles rethrows on failure, a failed revert leaves the backup in
            // place for another attempt.
            revertFiles(folder.getAbsolutePath(), folder, pathResolver);
            deleteNewFiles(folder, pathResolver);
            folder.deleteAll();
        }
    }

    /**
     * Patch names are stored on one line separated by single spaces, in the format
     * writeInstalledPatches produces. A missing or empty file yields an empty array.
     */
    protected static String[] readInstalledPatches(String installFolder) {
        String[] patches = new String[0];
        File file = new File(installFolder + "/patching-installed-patches.txt");
        String patchesInfo = IoUtil.readFile(file);

        if (patchesInfo != null && patchesInfo.length() > 0) {
            patches = patchesInfo.split(" ");
        }

        return patches;
    }

    /**
     * A null set writes no list file at all.
     */
    protected final void writeFileSet(Set fileSet, String backupFolder, String fileName) {
        if (fileSet == null) {
            return;
        }

        File listFile = new File(getBackupPath(backupFolder, fileName));

        IoUtil.writeSet(listFile, fileSet);
    }

    /**
     * Copies the content of a file list into a backup folder.
     * The copied files mirror the structure of the original files, so that
     * reversion can be achieved by copying back and overwriting the original files.
     * The backup folder reflects the hierarchy of the portal/plugin, and only
     * files that require individual patching will be stored there.
     */
    protected final void backupFiles(String backupFolderPath, Map fileMap,
            String backupPath) {
        // Progress advances once per entry, new files included, so the count matches
        // fileMap.size().
        Iterator files = fileMap.values().iterator();

        while (files.hasNext()) {
            FileEntry file = (FileEntry) files.next();

            // don't backup a new file as it doesn't exist in the original application
            if (!file.isNewFile()) {
                File originalFile = file.getTargetFile();
                String relativePath = file.getRelativePath();

                File backupFile = new File(getBackupPath(backupPath, relativePath));

                // An existing backup copy is never overwritten, so the first saved original
                // survives repeated runs.
                if (!backupFile.exists()) {
                    backupFile.getParentFile().mkdirs();
                    backupFile.copyFrom(originalFile);
                }
            }

            FileProgress.advance();
        }

        // Records the number of entries, not the number of copied files. Three entries with one
        // new file write "3" although only two files were copied.
        File backupSizeFile = new File(getBackupPath(backupPath, "backup-size.txt"));

        IoUtil.writeString(backupSizeFile, String.valueOf(fileMap.size()));

        writeFileSet(IoUtil.getFullFileSet(), backupPath, "full_files.list");
    }

    /**
     * Collects the file list to process from the patches
     */
    protected final Map collectPatchFiles(String installFolder, Patch[] patches, PathResolver pathResolver)
            throws IOException {
        Map map = new HashMap();

        File installFolderFile = new File(installFolder);
        // The canonical form is needed so the startsWith test below can match the canonical target
        // path.
        String canonicalInstallFolder = installFolderFile.getCanonicalPath();

        // process all patches and store their individual files;
        // a later patch replaces the entry of an earlier one for the same file
        for (int i = 0; i < patches.length; i++) {
            Patch p = patches[i];

            List<String> files = p.getFiles(this);

            for (String file : files) {
                File targetFile;
                try {
                    // Patch paths the resolver cannot map are skipped, and the rest of the patch
                    // is still processed.
                    targetFile = new File(pathResolver.resolvePath(file));
                } catch (InvalidPathException e) {
                    logger.debug("Invalid path in patch: " + file);
                    continue;
                }

                // Outside WEB-INF, a hook may have kept the original file beside its own version.
                // The original is then the one patched, and the hook's file is left untouched.
                if (isNotWebInfPath(file)) {
                    File originalFile = IoUtil.getOriginalFile(targetFile);

                    if (originalFile.exists()) {
                        String targetFileStr = targetFile.getCanonicalPath();
                        String displayName = targetFileStr;

                        if (targetFileStr.startsWith(canonicalInstallFolder)) {
                            // The + 1 drops the separator. With folder /opt/p and target
                            // /opt/p/a/b.jsp, the display name is "a/b.jsp".
                            displayName = targetFileStr.substring(canonicalInstallFolder.length() + 1);
                        }

                        targetFile = originalFile;

                        logger.warn("WARNING: the file " + displayName
                                + " was changed by a hook. Only the original version of the file will be overridden. Please merge the changes to your custom development. [" + p.getName() + "]");
                    }
                }

                // properties and index files are appended to instead of being replaced
                boolean appendFile = file.startsWith("properties") || file.startsWith("indexes");

                File patchedFile = null;

                // A null patched file marks the entry for deletion in installFiles.
                if (p.isDeleted(file)) {
                    patchedFile = null;
                } else if (appendFile) {
                    patchedFile = p.getFile(file);
                } else {
                    String fileInPatch = file;

                    // Replaced files live under the source folder inside the patch; appended files
                    // are read at their own path.
                    patchedFile = p.getFile(getSourceFolder() + "/" + fileInPatch);
                }

                boolean newFile = false;

                // Decided before installing, so backupFiles skips files the original installation
                // never had.
                if (!targetFile.exists()) {
                    newFile = true;
                }

                // Using appendFile information to give a unique name per patch
                if (appendFile) {
                    // The patch id in the key keeps every patch's contribution to the same
                    // properties or index file, so each is appended instead of the last one
                    // winning. Example key: "properties/portal.properties#append#5".
                    map.put(file + "#append#" + p.getId(), new FileEntry(patchedFile, targetFile,
                            file, true, newFile));
                } else {
                    map.put(file, new FileEntry(patchedFile, targetFile, file,
                            false, newFile));
                }
            }
        }

        return map;
    }

    /**
     * Reads the list of files that were added by patching and did not exist
     * in the original installation.
     * @return the set of the new files, empty if no list was found
     */
    protected final Set readNewFiles(String backupPath) {
        // A missing or unreadable list is treated as no new files.
        File originalFolder = new File(getBackupPath(backupPath, "new_files.list"));

        Set originalFiles = IoUtil.readSet(originalFolder);

        if (originalFiles == null) {
            originalFiles = new HashSet();
        }

        return originalFiles;
    }

    /**
     * Installs a set of the files (either copied over the target file or appended to
     * it) using a Map which contains the needed information about each of them
     * @param installFolder the installation path
     * @param fileMap the list of processed files
     */
    protected final void installFiles(String installFolder, Map fileMap) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Installing files in " + PatchingConfig.getProperty("patching.mode") + " mode.");
            logger.debug("Install folder: '" + installFolder + "'.");
        }
        boolean showWarning = false;

        // Sorted keys make the install order deterministic. The sort is on the key string, so
        // several appends to one file are applied in lexical order of their patch ids.
        TreeSet sortedSet = new TreeSet();
        sortedSet.addAll(fileMap.keySet());
        Iterator it = sortedSet.iterator();

        while (it.hasNext()) {
            boolean appendFile = false;
            String fileName = (String) it.next();
            FileEntry fe = (FileEntry) fileMap.get(fileName);

            int appendIndex = fileName.indexOf("#append#");
            if (appendIndex > -1) {
                // Drops the "#append#id" suffix to get back the patch path for logging and for the
                // index check.
                fileName = fileName.substring(0, fileName.lastIndexOf("#append#"));
                appendFile = true;

                // Any appended SQL index file triggers the notice shown after all files are
                // installed.
                if (fileName.startsWith("indexes") && fileName.endsWith(".sql")) {
                    showWarning = true;
                }
            }

            File srcFile = fe.getPatchedFile();
            File targetFile = fe.getTargetFile();

            if (srcFile == null) {
                // no patched file means that the file needed to be deleted
                targetFile.delete();

                logger.debug(fileName + " has been deleted");
            } else {
                if (!targetFile.getParentFile().exists()) {
                    targetFile.getParentFile().mkdirs();
                }

                if (!appendFile) {
                    targetFile.copyFrom(srcFile);
                } else {
                    // Appended targets may sit inside an archive, so the text is assembled in a
                    // plain temp file. The source content must be read from that file before the
                    // current target is copied over it.
                    File srcFileCopy = new File(File.createTempFile("patching-tool", ".properties"));
                    srcFileCopy.deleteOnExit();

                    srcFile.copyTo(srcFileCopy);
                    String srcContent = IoUtil.readFile(srcFileCopy);

                    if (srcContent == null) {
                        srcContent = "";
                    }

                    StringBuffer content = new StringBuffer();

                    // Two line breaks keep the appended block apart from the last line of the
                    // existing content.
                    content.append(Platform.lineSeparator + Platform.lineSeparator);

                    /* SQL files get no header, and other files get it only once per run */
                    if (!targetFile.getName().endsWith(".sql") && !appendedFiles.contains(targetFile.getAbsolutePath())) {
                        content.append("##").append(Platform.lineSeparator);
                        content.append("## Changes appended by patching tool").append(Platform.lineSeparator);
                        content.append("##").append(Platform.lineSeparator);
                        content.append(Platform.lineSeparator);
                        appendedFiles.add(targetFile.getAbsolutePath());
                    }

                    content.append(srcContent);

                    targetFile.copyTo(srcFileCopy);
                    IoUtil.writeText(srcFileCopy, content.toString(), false, true);

                    targetFile.copyFrom(srcFileCopy);
                }

                logger.debug("  " + fileName + " has been overridden.");
            }

            // Deleted, copied and appended entries each advance progress once.
            FileProgress.advance();
        }

        if (showWarning) {
            FileProgress.showNotice("The patches contain new database indexes compared to the original version."
                    + " Run the patching tool with the index-info parameter for more information."
            );
        }
    }

    private static boolean isNotWebInfPath(String file) {
        return !file.contains("/WEB-INF/");
    }

    /**
     * Reads the backup size file that contains the number of files that were patched,
     * when the latest patching operation took place
     * @return the number of files included in the patch, or -1 if it can't be read
     */
    protected final int readBackupSize(String backupPath) {
        // Returns -1 when the file is missing. A missing or non-numeric content makes
        // Integer.valueOf throw, and that also ends in -1.
        try {
            File backupSizeFile = new File(getBackupPath(backupPath, "backup-size.txt"));

            if (!backupSizeFile.exists()) {
                return -1;
            }

            return Integer.valueOf(IoUtil.readFile(backupSizeFile));
        } catch (Exception e) {
            logger.debug("Couldn't read the backup size file: " + e.getMessage());

            return -1;
        }
    }

    /**
     * Deletes all the files listed as new, which were not part of the original installation.
     */
    private void deleteNewFiles(File folder, PathResolver pathResolver) {
        // Runs after revertFiles, with the list of the folder being reverted. Listed files that
        // are already gone are skipped silently.
        Set set = IoUtil.readSet(new File(folder, "new_files.list"));

        if (set == null) {
            set = new HashSet();
        }

        Iterator<String> it = set.iterator();

        while (it.hasNext()) {
            File targetFile = new File(pathResolver.resolvePath(it.next()));

            if (targetFile.exists()) {
                targetFile.delete();

                logger.debug("  " + targetFile.getAbsolutePath() + " has been deleted.");
            }
        }
    }

    /**
     * Copies all the backed up files, except the backup's own bookkeeping files, from the
     * backup folder back into the installation.
     * The new files are handled in the {@link AbstractInstallation#deleteNewFiles(File, PathResolver)} step.
     */
    private void revertFiles(String backupFolder, File folder, PathResolver pathResolver) {
        try {
            // listFiles returns null for a non-directory or an I/O error. The folder is then
            // logged and skipped instead of failing the whole revert.
            if (folder.listFiles() == null) {
                logger.debug("There was a problem with the folder: " + folder.getCanonicalPath());
                return;
            }
            for (java.io.File listedFile : folder.listFiles()) {
                File file = new File(listedFile);

                if (file.isFile()) {
                    String filePath = PatchUtil.replaceBackslashes(file.getAbsolutePath());
                    // replaceBackslashes keeps the length of the path, so stripping the root
                    // length + 1 still works. With root /b and file /b/WAR_PATH/x.jsp, the result
                    // is "WAR_PATH/x.jsp". Only files directly in the backup root can match a
                    // bookkeeping name.
                    String relativePath = filePath.substring(backupFolder.length() + 1);

                    // the bookkeeping files of the backup are not reverted
                    boolean isNotMetadataFile = Arrays.binarySearch(metadataFileNames, relativePath) < 0;

                    if (isNotMetadataFile) {
                        File targetFile;
                        boolean replacedByHook = false;

                        if (!isNotWebInfPath(relativePath)) {
                            String targetFileName = pathResolver.resolvePath(relativePath);
                            targetFile = new File(targetFileName);
                        } else {
                            String relPath = IoUtil.getExtension(relativePath);
                            // The hook's copy is named by putting ".portal" in front of the value
                            // getExtension returns at the end of the path.
                            String originalFileLocationName = relativePath.replaceFirst(relPath + "$", ".portal" + relPath);

                            // use the '.portal' copy left by a hook if it exists
                            String hookFileName = pathResolver.resolvePath(originalFileLocationName);
                            targetFile = new File(hookFileName);

                            if (targetFile.exists()) {
                                replacedByHook = true;
                            } else {
                                targetFile = new File(pathResolver.resolvePath(relativePath));
                            }
                        }
                        // Throws before copying this file, but files already reverted stay
                        // reverted. The failure then stops revertFolder before the backup is
                        // deleted.
                        if (!IoUtil.hasWritePermission(targetFile)
                                && !PatchingConfig.isSkipWritePermissionCheck()) {
                            throw new IOException("There's no write permission for the following file: "
                                    + targetFile.getCanonicalPath());
                        }

                        FileProgress.advance();
                        targetFile.copyFrom(file);
                        if (!replacedByHook) {
                            logger.debug("  " + relativePath + " has been reverted.");
                        } else {
                            logger.debug("  Only 'portal' file has been reverted for " + relativePath
                                    + ", because it had been replaced by a  hook. To avoid this message, please read the documentation.");
                        }
                    }
                } else {
                    // folders
                    revertFiles(backupFolder, file, pathResolver);
                }
            }
        } catch (Throwable e) {
            // Every throwable, checked ones included, leaves this method undeclared and with its
            // type unchanged.
            throw AbstractInstallation.<RuntimeException> rethrow(e);
        }
    }

    /**
     * Written as a single space-separated line so readInstalledPatches can split it. Each entry is
     * the trimmed String.valueOf of a patch.
     */
    protected static void writeInstalledPatches(String installFolder,
            Patch[] patches) {
        String installedPatches = PatchUtil.join(patches, " ");

        File file = new File(installFolder + "/patching-installed-patches.txt");
        IoUtil.writeText(file, installedPatches, true, false);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
