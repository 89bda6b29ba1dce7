/*
 * Static helpers for finding, ranking and recording patches for the current product. Files in a
 * folder are filtered by PatchFileNameFilter and FileUtil.isValidFile, parsed into Patch objects
 * and sorted by PatchComparator. Installable patches built for another product version are then
 * marked wrong-version, and only the last of the remaining installable ones stays installable,
 * which getPatchToInstall picks. Hotfixes can be downloaded into the configured patches folder,
 * and the patch level is appended to a history file only when it differs from the last entry.
 * Configuration and I/O failures are rethrown unchecked through _sneakyThrow.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.ProxyManager;
import com.liferay.tools.patching.comparator.PatchComparator;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.exceptions.PatchFormatException;
import com.liferay.tools.patching.exceptions.PatchingToolIsOutDatedException;
import com.liferay.tools.patching.filter.PatchFileNameFilter;
import com.liferay.tools.patching.kernel.StringBundler;
import com.liferay.tools.patching.patch.Patch;
import com.liferay.tools.patching.product.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class PatchUtil {

	/**
	 * Returns false on a 404, any other non-200 code or a failed write; URL and connection errors
	 * are rethrown unchecked. The file name is, for example, "liferay-dxp-" + version +
	 * "-hotfix-12.zip". The profile's proxy settings are applied first, and they choose the scheme.
	 */
	public static boolean downloadPatch(String name) {
		// The product comes from the cached instance in ProductUtil, and its version sets both the
		// server folder and the file name.
		Product product = ProductUtil.getProduct();

		String productVersion = product.getVersion();

		String filename = "liferay-dxp-" + productVersion + "-" + name + ".zip";

		URL url = null;

		ProxyManager.getInstance();

		try {
			url = new URL(
				ProxyManager.getProtocol() + _URL_PREFIX + productVersion + "/" + filename);
		}
		catch (MalformedURLException murle) {
			throw _sneakyThrow(murle);
		}

		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection)url.openConnection();
		}
		catch (IOException ioe) {
			throw _sneakyThrow(ioe);
		}

		// The agent string carries the manifest display name, or Not available when the jar or
		// attribute can't be read.
		connection.setRequestProperty(
			"User-Agent",
			"Patching Tool " + getPatchingToolVersionDisplayNameManifestAttribute());

		int responseCode = 0;

		try {
			responseCode = connection.getResponseCode();
		}
		catch (IOException ioe) {
			throw _sneakyThrow(ioe);
		}

		// Only 200 continues to the download; a missing hotfix differs from other failures only in
		// the message logged.
		if (responseCode == 404) {
			_log.info("The specified hotfix does not exist on the servers");

			return false;
		}
		else if (responseCode != 200) {
			_log.info("Download failed. Please see the logs for details.");
			_log.debug("Unable to download " + url + ". Response code: " + responseCode);

			return false;
		}

		// The file keeps its server name, so a file of the same name already in the patches folder
		// is overwritten.
		File outputFile = new File(Configuration.getPatchesFolder() + File.separator + filename);

		try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
			try (InputStream inputStream = connection.getInputStream()) {
				// Copies the body in 4096-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[4096];

				int bytesRead = -1;

				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}

				_log.debug("Download successful for " + outputFile + ".");
			}
		}
		catch (IOException ioe) {
			_log.info("Download failed. Please see the logs for details.");
			_log.debug(ioe);

			return false;
		}

		return true;
	}

	public static Patch findPatch(Product product, String patchVersion) {
		File patchesFolder = new File(Configuration.getPatchesFolder());

		if (patchesFolder.exists() && patchesFolder.isDirectory() && patchesFolder.canRead()) {
			// Files are tried in listFiles order, which the platform does not define, so with
			// several matches any one of them may be returned.
			for (File file : patchesFolder.listFiles(new PatchFileNameFilter())) {
				if (!FileUtil.isValidFile(file)) {
					continue;
				}

				Patch patch = null;

				try {
					// Files whose parsing throws are skipped, with only a debug log.
					patch = new Patch(file);
				}
				catch (Exception e) {
					_log.debug("Could not load patch " + file, e);

					continue;
				}

				// The product version is compared exactly here, with none of the LTS normalization
				// used by loadPatches.
				if (Objects.equals(patch.toString(), patchVersion) &&
					Objects.equals(patch.getProductVersion(), product.getVersion())) {

					return patch;
				}
			}
		}
		else {
			// A missing or unreadable folder is raised as a ConfigurationException without a
			// throws clause.
			throw _sneakyThrow(
				new ConfigurationException(
					"Cannot read patch directory: " + Configuration.getPatchesFolder()));
		}

		return null;
	}

	public static Patch[] getAvailablePatches(String patchesFolder, Product product) {
		File folder = new File(patchesFolder);

		if (folder.exists() && folder.isDirectory() && folder.canRead()) {
			// Names are joined with a forward slash, which java.io.File also accepts on Windows.
			String[] patchesFiles = folder.list(new PatchFileNameFilter());

			List<File> validPatchFiles = new ArrayList<>();

			for (String patchFile : patchesFiles) {
				if (FileUtil.isValidFile(new File(patchesFolder + "/" + patchFile))) {
					validPatchFiles.add(new File(patchesFolder + "/" + patchFile));
				}
			}

			// Parsing, sorting and status marking all happen in loadPatches.
			return loadPatches(validPatchFiles.toArray(new File[0]), product);
		}

		throw _sneakyThrow(
			new ConfigurationException(
				"Cannot read patch directory: " + patchesFolder));
	}

	public static String getPatchingToolVersionDisplayNameManifestAttribute() {
		// Stays Not available when the jar, its manifest or the attribute is missing, or the
		// attribute is rejected by StringUtil.isNull, and each such case is logged as an error.
		String displayName = "Not available";

		JarFile jar = null;

		try {
			// The path is relative, so it resolves against the directory the tool was started
			// from.
			jar = new JarFile("lib/patching-tool.jar");

			Manifest manifest = jar.getManifest();

			Attributes attributes = manifest.getMainAttributes();

			String value = attributes.getValue("Patching-Tool-Version-Display-Name");

			if (StringUtil.isNull(value)) {
				// The bare exception sends rejected values into the same fallback and log as a
				// read failure.
				throw new Exception();
			}

			displayName = value;
		}
		catch (Exception e) {
			_log.error("Problem with Patching Tool version display name", e);
		}
		finally {
			if (jar != null) {
				try {
					jar.close();
				}
				catch (Exception e) {
					_log.debug(e);
				}
			}
		}

		return displayName;
	}

	public static int getPatchingToolVersionManifestAttribute() {
		// 1 is returned on any failure. A missing attribute gives null, and parseInt(null) throws
		// NumberFormatException, so it falls back to 1 as well, and the log then shows null as the
		// version.
		int patchingToolVersion = 1;
		String version = "-1";

		JarFile jar = null;

		try {
			jar = new JarFile("lib/patching-tool.jar");

			Manifest manifest = jar.getManifest();

			Attributes attributes = manifest.getMainAttributes();

			version = attributes.getValue("Patching-Tool-Version");

			patchingToolVersion = Integer.parseInt(version);
		}
		catch (Exception e) {
			_log.info("Problems with patching tool version: " + version +". The " +  patchingToolVersion + " is being used.");
		}
		finally {
			if (jar != null) {
				try {
					jar.close();
				}
				catch (Exception e) {
					_log.debug(e);
				}
			}
		}

		return patchingToolVersion;
	}

	public static Patch getPatchToInstall(Patch[] patches) {
		for (Patch patch : patches) {
			// Returns the first installable patch in array order. After loadPatches at most one
			// patch is installable, so this is that one or null.
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				return patch;
			}
		}

		return null;
	}

	public static String[] getRegressions(String[] issues, Patch patch) {
		String[] fixedIssues = patch.getFixedIssues();

		// Duplicate issues collapse and the result order is unspecified; example: issues A, B, C
		// with fixed issues B and D give A and C.
		Set<String> regressions = new HashSet<>(Arrays.asList(issues));

		for (String fixedIssue : fixedIssues) {
			regressions.remove(fixedIssue);
		}

		return regressions.toArray(new String[0]);
	}

	public static boolean isPatchInstalled(Patch patch, String patchVersion) {
		// Compares only the patch's string form; the product version is not checked.
		return Objects.equals(patch.toString(), patchVersion);
	}

	public static Patch[] loadPatches(File[] patchFiles, Product product) {
		// The TreeSet keeps patches sorted and drops any patch that PatchComparator finds equal to
		// one already added.
		SortedSet<Patch> patches = new TreeSet<>(new PatchComparator());

		for (File patchFile : patchFiles) {
			// Each failure type is logged and that file skipped, so one bad patch does not stop
			// the rest from loading.
			try {
				Patch patch = new Patch(patchFile);

				patches.add(patch);
			}
			catch (PatchFormatException pfe) {
				_log.warn(
					"There were problems with the patch " +
						patchFile + ": " + pfe.getMessage());

				_log.warn("It will be discarded, please remove it from the folder");
			}
			catch (PatchingToolIsOutDatedException ptiode) {
				_log.warn(ptiode.getMessage());
			}
			catch (Exception e) {
				_log.error("Problem while reading patch " + patchFile + " " + e.getMessage());
				_log.error("See logs for details");
				_log.debug(e);
			}
		}

		Patch[] orderedPatches = new Patch[patches.size()];

		patches.toArray(orderedPatches);

		// Version filtering runs first, so a later patch for another version can't mark the
		// matching one outdated.
		_filterByVersion(orderedPatches, product.getVersion());

		_filterLatest(orderedPatches);

		return orderedPatches;
	}

	public static void logPatchLevel(Patch patch, String patchHistoryPath) {
		String patchString;

		// A null patch is recorded as the no-patch message, so an uninstall also leaves a history
		// entry.
		if (patch == null) {
			patchString = "There is no patch installed on the system.";
		}
		else {
			patchString = patch.toString();
		}

		String lastLine = _getPatchHistoryLastEntry(patchHistoryPath);

		// The last entry is compared after its timestamp prefix is stripped, so repeated runs at
		// the same level add no lines.
		if (Objects.equals(lastLine, patchString)) {
			return;
		}

		try {
			// Each entry is the timestamp, a space and the patch text; a failed write is only
			// warned about.
			String line = TimeUtil.getCurrentTimeAsISO() + " " + patchString + "\n";

			FileUtil.appendStringToFile(line, patchHistoryPath);
		}
		catch (IOException ioe) {
			_log.warn("Unable to write the patch level into: " + patchHistoryPath);
		}

		_log.debug("Patch level has been logged");
	}

	public static Set<String> prepareNewFiles(Map<String, FileInfo> filesInFS) {
		Set<String> newFiles = new HashSet<>();

		// Map keys are ignored; each new file adds its path within the patch, and duplicate paths
		// collapse.
		for (FileInfo fileInfo : filesInFS.values()) {
			if (fileInfo.isNewFile()) {
				newFiles.add(fileInfo.getPatchPath());
			}
		}

		return newFiles;
	}

	public static String readPatchHistory(Product product, int nEntries) {
		File patchHistoryFile = new File(product.getPatchHistoryFilePath());

		// Stays Not available, with a reason appended, when the file is missing, can't be read, or
		// the joined text is rejected by StringUtil.isNull.
		String output = "  * Not available";

		if (!patchHistoryFile.exists()) {
			output += ": patching-history.txt cannot be detected";

			return output;
		}

		List<String> lines = null;

		try {
			lines = FileUtil.readIntoList(patchHistoryFile);

			int nLines = lines.size();

			// Example: 10 lines with nEntries 3 keep subList(7, 10), the last three lines.
			if (nLines > nEntries) {
				lines = lines.subList(nLines - nEntries, nLines);
			}

			StringBundler sb = new StringBundler();

			for (String line : lines) {
				sb.append(line);
				sb.append(StringPool.LINE_SEPARATOR);
			}

			String history = sb.toString();

			if (!StringUtil.isNull(history)) {
				output = history;
			}
		}
		catch (Exception e) {
			// Any failure, including a subList range error, appends the exception message to the
			// Not available text.
			_log.debug(e, e);

			output += ": " + e.getMessage();
		}

		return output;
	}

	public static boolean validateHotfixShortName(String name) {
		if (name == null) {
			return false;
		}

		if (!name.startsWith("hotfix-")) {
			return false;
		}

		// 7 is the length of hotfix-, and the rest must parse as a long; example: hotfix-12
		// passes, while hotfix-, hotfix-12a and numbers beyond the long range fail.
		name = name.substring(7);

		if (name.length() == 0) {
			return false;
		}

		try {
			Long.valueOf(name);
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Example: 7.4.13-LTS and 7.4.13 both normalize to 7.4.13 and match; two null versions both
	 * become empty and also match.
	 */
	private static boolean _areVersionsEquivalent(String version1, String version2) {
		String normalizedVersion1 = _normalizeVersion(version1);
		String normalizedVersion2 = _normalizeVersion(version2);

		return normalizedVersion1.equals(normalizedVersion2);
	}

	private static void _filterByVersion(Patch[] patches, String productVersion) {
		// Without a product version no patch is marked wrong-version.
		if (productVersion == null) {
			return;
		}

		for (Patch patch : patches) {
			String targetVersion = patch.getProductVersion();

			// Only installable patches are checked, so patches already in another state keep their
			// status and message.
			if ((patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) && !_areVersionsEquivalent(productVersion, targetVersion)) {
				patch.setStatus(PatcherConstants.STATE_WRONG_VERSION);
				patch.setStatusMessage("requires version " + targetVersion);
			}
		}
	}

	private static void _filterLatest(Patch[] patches) {
		boolean match = false;

		// Walks backwards, so the installable patch that sorts last keeps its status and each
		// earlier installable one becomes outdated; example: installable patches at positions 1, 3
		// and 4 leave 4 installable and mark 1 and 3 outdated.
		for (int i = patches.length - 1; i >= 0; i--) {
			Patch patch = patches[i];

			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				if (!match) {
					match = true;
				}
				else {
					patch.setStatus(PatcherConstants.STATE_OUTDATED);
					patch.setStatusMessage("It is not the latest patch");
				}
			}
		}
	}

	/**
	 * Returns the text after the timestamp delimiter on the last history line, or empty when the
	 * file is missing, unreadable or empty, or the line lacks the delimiter.
	 */
	private static String _getPatchHistoryLastEntry(String patchHistoryPath) {
		File patchHistoryFile = new File(patchHistoryPath);

		if (!patchHistoryFile.exists()) {
			return "";
		}

		List<String> lines;

		try {
			lines = FileUtil.readIntoList(patchHistoryFile);
		}
		catch (IOException ioe) {
			_log.debug(ioe, ioe);

			return "";
		}

		if (lines.isEmpty()) {
			return "";
		}

		String lastLine = lines.get(lines.size() - 1);

		// Try backwards in case there is a last empty line

		if (StringUtil.isNull(lastLine) && lines.size() >= 2) {
			// Only one trailing empty line is stepped over; if the line before it is also empty,
			// no delimiter is found and empty is returned.
			lastLine = lines.get(lines.size() - 2);
		}

		// Skip the timestamp prefix

		int start = lastLine.indexOf(PatcherConstants.ZULU_ABBREV_DELIMITER);

		if ((start == -1) || (start > lastLine.length())) {
			return "";
		}

		return lastLine.substring(start + PatcherConstants.ZULU_ABBREV_DELIMITER.length());
	}

	private static String _normalizeVersion(String version) {
		if (version == null) {
			return "";
		}

		version = version.toLowerCase();

		// Removes lts anywhere in the string, with an optional hyphen and surrounding whitespace;
		// example: 7.4 LTS becomes 7.4.
		return version.replaceAll("\\s*-?lts\\s*", "");
	}

	// Rethrows a checked exception without declaring it

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException _sneakyThrow(
			Throwable throwable)
		throws T {

		// The cast is erased at runtime, so the original throwable propagates unchanged. The
		// RuntimeException return type only lets callers write throw, so the compiler treats the
		// call as ending that path.
		throw (T)throwable;
	}

	private static Logger _log = Logger.getLogger(PatchUtil.class);
	
	/**
	 * downloadPatch builds the URL as the protocol, this prefix, the product version, a slash and
	 * the file name.
	 */
	private static final String _URL_PREFIX = "://releases-cdn.example/dxp/hotfix/";

}
