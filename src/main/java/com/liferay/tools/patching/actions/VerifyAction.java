/*
 * Compares the current installation with a reference installation whose paths come from a profile
 * properties file, and reports files that differ. run calls init to fill the three verify fields,
 * then the war, global lib and module comparisons append into one list, and an I/O error sets
 * _comparisonFailed instead of stopping. Differences whose paths contain a verify.ignore substring
 * are moved to a separate list and logged at debug, while the rest are logged as warnings.
 * _comparisonFailed is never cleared, so a failure carries over if the instance is reused.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.util.DirectoryComparer;
import com.liferay.tools.patching.util.PropertiesUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

/**
 * Contains all the functionalities for the verify command
 *
 * */
public class VerifyAction implements PatchingAction {

	/**
	 * Returns the init error code, 0 when no differences remain after filtering, or 1 when some
	 * do or a comparison failed; ignored differences are logged at debug level only.
	 */
	@Override
	public int run(Command command) {
		_log.debug("Verifying folders...");

		int code = init(command);
		if (code > 0) {
			return code;
		}

		Instant start = Instant.now();

		List<DirectoryComparer.ComparisonResult> differences = new ArrayList<>();

		// All three comparisons append into the same list; a failed comparison is logged and
		// skipped rather than stopping the run, and the run then does not pass.
		_compareWarPaths(differences);
		_compareGlobalLibPaths(differences);
		_compareModulePaths(differences);

		_log.debug("Execution time: " + Duration.between(start, Instant.now()));

		// Example: "foo.jar,bar/" gives two substrings; there is no trimming, so "a, b" yields "
		// b" with a leading space. An empty property means nothing is ignored.
		String[] ignores = new String[0];

		String ignoreProperty = Configuration.getProperty("verify.ignore", "");

		if (!StringUtil.isNull(ignoreProperty)) {
			ignores = ignoreProperty.split(",");
		}

		_log.debug("Verify ignore list contains " + ignores.length + "elements.");

		// This removes the ignored entries from differences itself, so the check below sees only
		// the remaining ones.
		List<DirectoryComparer.ComparisonResult> ignored =
			_filterDifferences(differences, ignores);

		_displayDifferences(ignored, true);

		if (differences.isEmpty() && !_comparisonFailed) {
			return 0;
		}
		else {
			_displayDifferences(differences, false);

			return 1;
		}
	}

	/**
	 * With no arguments the profile is verify-target.properties, and with one argument, such as
	 * prod, it is prod.properties, resolved against the working directory. More arguments return
	 * 1, and a missing or unreadable file returns 2.
	 */
	protected int init(Command command) {
		command.setReservedKeywords(new String[] { "verify" });
		String[] arguments = command.getParameters();

		String profile;
		switch (arguments.length) {
			case 0: {
				profile = "verify-target";

				break;
			}
			case 1: {
				profile = arguments[0];

				break;
			}
			default: {
				_log.error("Inadequate argument(s) for the verify command.");

				return 1;
			}
		}

		final TFile propertiesFile = new TFile(profile + ".properties");

		if (propertiesFile.exists()) {
			final Properties verifyConfiguration = new Properties();

			try (FileInputStream fis = new FileInputStream(propertiesFile)) {
				verifyConfiguration.load(fis);
			}
			catch (IOException ioe) {
				_log.error("Problem during loading profile: " + profile);

				return 2;
			}

			// These three keys feed the compare methods, which use the values as the reference
			// side.
			verifyWarPath = PropertiesUtil.getPathProperty(
				verifyConfiguration, "war.path");

			verifyLiferayHomePath = PropertiesUtil.getPathProperty(
				verifyConfiguration, "liferay.home");

			verifyGlobalLibPath = PropertiesUtil.getPathProperty(
				verifyConfiguration, "global.lib.path");
		}
		else {
			_log.error("Cannot find the profile for the verification:" +
						   propertiesFile.getCanOrAbsPath());

			return 2;
		}
		return 0;
	}

	/**
	 * Compares the configured global lib folder with the reference one, skipping
	 * patcher-service.properties inside portal-kernel.jar, and returns the list it was given.
	 */
	private List<DirectoryComparer.ComparisonResult> _compareGlobalLibPaths(List<DirectoryComparer.ComparisonResult> results) {
		final String folder1 = Configuration.getGlobalLibPath();

		DirectoryComparer dc = new DirectoryComparer(
			folder1, verifyGlobalLibPath);

		final List<String> excludes = Arrays.asList(
			new String[] { "portal-kernel.jar/patcher-service.properties" });

		dc.setIgnoredSubPaths(excludes);

		try {
			results.addAll(dc.doCompare());
		}
		catch (IOException ioe) {
			_log.error("Couldn't compare " + folder1 + " with " + verifyGlobalLibPath);
			_log.debug(ioe, ioe);
			_comparisonFailed = true;
		}

		return results;
	}

	/**
	 * Paths are joined by plain concatenation, so both home paths need a trailing separator. The
	 * marketplace subfolder is excluded here and compared per suite by _compareSuites.
	 */
	private void _compareModuleBasePaths(List<DirectoryComparer.ComparisonResult> results) {
		final String folder1 = Configuration.getLiferayHomePath() + _MODULES_BASE_PATH;
		final String folder2 = verifyLiferayHomePath +  _MODULES_BASE_PATH;

		DirectoryComparer dc = new DirectoryComparer(folder1, folder2);

		final List<String> excludes = Arrays.asList(
			new String[] { "/test/", "/target-platform/", "/" + _MARKETPLACE_BASE_PATH});
		dc.setIgnoredSubPaths(excludes);

		try {
			results.addAll(dc.doCompare());
		}
		catch (IOException ioe) {
			_log.error("Couldn't compare " + folder1 + " with " + folder2);
			_log.debug(ioe, ioe);
			_comparisonFailed = true;
		}
	}

	/**
	 * Only marketplace folders whose names pass _isValidSuiteName are compared; any other suite is
	 * not checked.
	 */
	private List<DirectoryComparer.ComparisonResult> _compareModulePaths(List<DirectoryComparer.ComparisonResult> results) {
		_compareModuleBasePaths(results);

		TFile marketplaceFolder = new TFile(Configuration.getLiferayHomePath() +
											_MODULES_BASE_PATH + _MARKETPLACE_BASE_PATH);

		String[] suiteFolders = marketplaceFolder.list();

		// The marketplace folder may be missing
		if (suiteFolders == null) {
			return results;
		}

		for (String folder : suiteFolders) {
			if (_isValidSuiteName(folder)) {
				_compareSuites(folder, results);
			}
		}

		return results;
	}

	/**
	 * suitePath is a folder name under marketplace on both sides, and a failure marks the run as
	 * failed without stopping the other suites.
	 */
	private void _compareSuites(String suitePath, List<DirectoryComparer.ComparisonResult> results) {
		String folder1 = Configuration.getLiferayHomePath() + _MODULES_BASE_PATH +
						 _MARKETPLACE_BASE_PATH + suitePath;

		String folder2 = verifyLiferayHomePath + _MODULES_BASE_PATH +
				_MARKETPLACE_BASE_PATH + suitePath;

		DirectoryComparer dc = new DirectoryComparer(folder1, folder2);

		try {
			results.addAll(dc.doCompare());
		}
		catch (IOException ioe) {
			_log.error("Couldn't compare " + folder1 + " with " + folder2);
			_log.debug(ioe, ioe);
			_comparisonFailed = true;
		}
	}

	/**
	 * Skips the patch info jar and any WEB-INF/patching- entries, which differ between
	 * installations.
	 */
	private List<DirectoryComparer.ComparisonResult> _compareWarPaths(List<DirectoryComparer.ComparisonResult> results) {
		final String folder1 = Configuration.getWarPath();

		DirectoryComparer dc = new DirectoryComparer(folder1, verifyWarPath);

		final List<String> excludes = Arrays.asList(
			new String[] { "lib/portal-impl-patch-info.jar", "WEB-INF/patching-" });

		dc.setIgnoredSubPaths(excludes);

		try {
			results.addAll(dc.doCompare());
		}
		catch (IOException ioe) {
			_log.error("Couldn't compare " + folder1 + " with " + verifyWarPath);
			_log.debug(ioe, ioe);
			_comparisonFailed = true;
		}

		return results;
	}

	/**
	 * Each result is two lines, one path and status per side. Ignored results get a prefix and go
	 * to debug, the others go to warn.
	 */
	private void _displayDifferences(List<DirectoryComparer.ComparisonResult> results, boolean ignored) {
		for (DirectoryComparer.ComparisonResult result : results) {
			StringBuilder sb = new StringBuilder();

			if (ignored) {
				sb.append("IGNORED: ");
			}

			sb.append(result.getFile1());
			sb.append(" ");
			sb.append(result.getFile1Status());
			sb.append(StringPool.LINE_SEPARATOR);
			sb.append(result.getFile2());
			sb.append(" ");
			sb.append(result.getFile2Status());
			sb.append(StringPool.LINE_SEPARATOR);

			if (ignored) {
			    _log.debug(sb.toString());
			}
			else {
				_log.warn(sb.toString());
			}
		}
	}

	/**
	 * Matches a substring in either path. The break adds a result once even if it matches several
	 * ignores, and iterator.remove keeps the loop valid while the list shrinks.
	 */
	private List<DirectoryComparer.ComparisonResult> _filterDifferences(List<DirectoryComparer.ComparisonResult> results,
																 String[] ignores) {
		List<DirectoryComparer.ComparisonResult> ignored = new ArrayList<>();

		Iterator<DirectoryComparer.ComparisonResult> i = results.iterator();

		while (i.hasNext()) {
			DirectoryComparer.ComparisonResult result = i.next();
			for (String ignore : ignores) {
				if (result.getFile1().contains(ignore) ||
					result.getFile2().contains(ignore)) {

					ignored.add(result);
					i.remove();
					break;
				}
			}
		}

		return ignored;
	}

	/**
	 * Prefix match, so a folder named "Liferay Foundation - Impl" counts as valid.
	 */
	private boolean _isValidSuiteName(String name) {
		for (String validPath : _PATCHED_SUITE_PATHS) {
			if (name.startsWith(validPath)) {
				return true;
			}
		}

		return false;
	}

	private static final String[] _PATCHED_SUITE_PATHS = new String[]{
		"Liferay Collaboration", "Liferay Forms and Workflow",
		"Liferay Foundation", "Liferay Static", "Liferay Web Experience"
	};


	private static Logger _log = Logger.getLogger(VerifyAction.class);

	protected static final String _MARKETPLACE_BASE_PATH = "marketplace/";

	protected static final String _MODULES_BASE_PATH = "osgi/";

	/**
	 * Set by any failed comparison and read by run to decide the result.
	 */
	private boolean _comparisonFailed;

	/**
	 * Filled by init from the profile; the compare methods read these fields, so init must run
	 * first.
	 */
	protected String verifyGlobalLibPath;
	protected String verifyLiferayHomePath;
	protected String verifyWarPath;
}
