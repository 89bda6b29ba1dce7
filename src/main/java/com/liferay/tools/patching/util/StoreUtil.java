/*
 * Manages named store folders under the configured store path: it builds their paths, creates the
 * base folder, checks names and write access, lists stores, and shows or deletes a single store.
 * Every store path comes from getStorePath, which joins Configuration.getStorePath, the store name
 * and an optional file name. displayStoreInformation reads the store's patch-names.txt.
 * translateToStorePath maps ext plugin paths to locations in the source folders.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.exceptions.StoreFolderNotFoundException;
import com.liferay.tools.patching.kernel.StringBundler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class StoreUtil {

	/**
	 * Delete the store folder, if exists.
	 */
	public static void deleteStore(String storeFolderName) throws FileNotFoundException {
		// An absent folder logs a warning and throws FileNotFoundException; otherwise the folder
		// and its contents are removed.
		String storeFolderPath = getStorePath(storeFolderName);
		if (!FileUtil.folderExists(storeFolderPath)) {
			_log.warn("The specified folder does not exist: " + storeFolderName);
			throw new FileNotFoundException();
		}

		FileUtil.deleteRecursively(storeFolderPath);
		_log.info("  * " + storeFolderName + " successfully deleted.");
	} // deleteStore

	/**
	 * Display information about the specified store.
	 * 
	 * @throws IOException
	 */
	public static void displayStoreInformation(String storeFolderName) throws IOException {
		String storeFolderPath = getStorePath(storeFolderName);
		// getStorePath builds the path with a trailing slash, so the file name is appended
		// directly.
		String storePatchNamesFile = storeFolderPath + "patch-names.txt";

		TFile storedPatchNames = new PTFile(storePatchNamesFile).getFile();

		if (storedPatchNames.exists()) {
			String patchNames = FileUtil.read(storedPatchNames);

			// The message is a header, then CRLF, then a bullet and the file's trimmed text; any
			// further lines of the file get no bullet.
			StringBundler sb = new StringBundler(9);
			sb.append("Stored patches in ");
			sb.append("'");
			sb.append(storeFolderName);
			sb.append("'");
			sb.append(":");
			sb.append(" ");
			sb.append("\r\n");
			sb.append("  * ");
			sb.append(patchNames.trim());
			_log.info(sb.toString());
		} else {
			_log.info("Could not find the specified store's documentation file in: " + StringUtil.replaceDoubleSlashesWithSlashes(storeFolderPath));
			throw new FileNotFoundException();
		}
	} // displayStoreInformation

	public static String getStorePath(String storeName) {
		return getStorePath(storeName, null);
	}

	/**
	 * Forms the full store path for the given store name.
	 */
	public static String getStorePath(String storeName, String fileName) {
		StringBundler sb = new StringBundler(5);

		// A store path of exactly "/" is left out, so the result starts with the store name.
		// Example: store path stores, name a and file b.txt join as stores/a/b.txt.
		if (!Configuration.getStorePath().equals("/")) {
			sb.append(Configuration.getStorePath());
			sb.append("/");
		}

		sb.append(storeName);

		// The joined string always has a slash after the store name, even when no file name
		// follows.
		sb.append("/");

		if (fileName != null) {
			sb.append(fileName);
		}

		return StringUtil.pathNormalizeToUnix(sb.toString());
	} // getStorePath

	/**
	 * Creates the store folder if it does not exist
	 */
	public static void initStorePath() throws SecurityException {
		initStorePath(null);
	}

	public static void initStorePath(String path) throws SecurityException {
		if (path == null) {
			// A null path means the configured base store path.
			path = Configuration.getStorePath();
		}
		TFile folder = new PTFile(StringUtil.pathNormalizeToUnix(path)).getFile();
		if (!folder.exists()) {
			_log.debug("Specified store folder does not exist. \r\n  * Creating: " + path);
			// A failure to create the folder is only logged, not thrown.
			if (!folder.mkdirs()) {
				_log.error("Not able to create the specified store folder: " + path);
			}
		}
	} // initStorePath

	/**
	 * Check the specified store name.
	 * 
	 * @throws IOException
	 */
	public static boolean isValidStoreFolderName(String storeFolderName, boolean ignoreRestrictions) throws InterruptedException, IOException {
		// Checks run in order: general folder-name rules, then restricted keywords unless
		// ignoreRestrictions is set, then write access. The first two return false; the last
		// throws.
		if (!FileUtil.isValidFolderName(storeFolderName)) {
			_log.error("The specified store name does not meet the general directory naming conventions.");
			return false;
		}

		if (!ignoreRestrictions && StringUtil.isRestrictedStoreFolderName(storeFolderName)) {
			_log.error("'" + storeFolderName + "' is a restricted keyword.");
			return false;
		}

		// Check for write permission to the store folder.
		String storeFolderPath = StoreUtil.getStorePath(storeFolderName);
		TFile storeFolder = new PTFile(storeFolderPath).getFile();

		// Lack of write access throws an IOException rather than returning false, unless
		// Configuration says to skip this check.
		if (!FileUtil.canWrite(storeFolder) && !Configuration.isSkipWritePermissionCheck()) {
			throw new IOException("There is no write permission for the following directory: " + storeFolder.getCanonicalPath());
		}

		return true;
	} // isValidStoreFolderName

	/**
	 * List all stores inside the base store path.
	 * 
	 * @throws StoreFolderNotFoundException
	 */
	public static void listStores() throws StoreFolderNotFoundException {
		String baseStorePath = Configuration.getStorePath();
		// Creates the base folder first, so the listing always runs on a folder that exists.
		StoreUtil.initStorePath(baseStorePath);
		String[] directories = FileUtil.getFolderList(baseStorePath);

		if (directories != null) {
			// The TreeSet sorts the names, and _current is removed so it is not reported as a
			// store.
			Set<String> directoriesSet = new TreeSet<String>(Arrays.asList(directories));
			directoriesSet.remove("_current");

			if (directoriesSet.size() > 0) {
				_log.info("Stored patch levels in: " + baseStorePath);
				for (Iterator<String> directoryIterator = directoriesSet.iterator(); directoryIterator.hasNext();) {
					_log.info("  * " + directoryIterator.next());
				}
			} else {
				// No folders, or only _current, is reported with StoreFolderNotFoundException
				// rather than an empty listing.
				throw new StoreFolderNotFoundException();
			}
		} else {
			throw new StoreFolderNotFoundException();
		}

		return;
	} // listStores

	/**
	 *
	 * Translate a class to the store path location
	 */
	public static String translateToStorePath(String extPath) {
		String[] oldSubs = {"WEB-INF/ext-impl/ext-impl.jar",
				"WEB-INF/ext-service/ext-service.jar",
				"WEB-INF/ext-util-bridges/ext-util-bridges.jar",
				"WEB-INF/ext-util-java/ext-util-java.jar",
				"WEB-INF/ext-util-taglib/ext-util-taglib.jar",
				"WEB-INF/ext-web/docroot",
			};
		String[] newSubs = {"portal-impl/src",
				"portal-service/src",
				"util-bridges/src",
				"util-java/src",
				"util-taglib/src",
				"portal-web/docroot",
			};
		// Pairs entries by index like PluginUtil.translateExtPath but points into source folders,
		// and the .class to .java swap turns a class path into its source file path.
		String newExtPath = StringUtil.replaceFirst(extPath, oldSubs, newSubs);
		newExtPath = StringUtil.replaceLast(newExtPath, ".class", ".java");

		return newExtPath;
	} // translateToStorePath

	private static Logger _log = Logger.getLogger(StoreUtil.class);

}
