/*
 * Scans a directory tree for marker paths of a portal bundle or source checkout and builds
 * patching properties from what it finds. execute maps up to two arguments to a start directory
 * and a mode. writeConfiguration then seeds a map from marker suffix to found prefixes and fills
 * it through the recursive scanDirectory and recordMatches. It checks the match counts and
 * collects property lines in a buffer, which is written to configLocation plus ".properties" only
 * if that file does not exist yet and each property has one location; otherwise the buffer is
 * logged for the user to save. The result is 0 only when the file was written and 1 in every other
 * case.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.filter.ScanFilenameFilter;
import com.liferay.tools.patching.plugin.PatchUtil;
import com.liferay.tools.patching.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Discover the patchable Liferay bundle and/or sources and writes the config
 * into the given properties file.
 *
 */
public class AutoDiscoverCommand implements Command {

	/**
	 * Creates a new auto discovery instance.
	 */
	public AutoDiscoverCommand() {
	}

	/* (non-Javadoc)
	 * @see com.liferay.tools.patching.command.Command#execute(
	 *     java.lang.String, java.lang.String[])
	 */
	public final int execute(String configLocation, String[] args) {
		String directory = "../";
		String mode = "binary";

		// With more than two arguments no case matches, so the defaults "../" and "binary" stay in
		// place and the extra arguments are ignored.
		switch (args.length) {
			case 0: {
				logger.info(
					"Directory is not set in command line, using " + directory);

				break;
			}

			case 1: {
				directory = args[0];
				break;
			}

			case 2: {
				directory = args[0];
				mode = args[1];

				break;
			}
		}

		return writeConfiguration(directory, mode, configLocation);
	}

	private static int writeConfiguration(
		String directory, String mode, String configLocation) {

		File workDir = new File(directory);

		if (!workDir.exists()) {
			logger.warn(
				"The selected directory doesn't exist: " + directory);

			return 1;
		}

		logger.info(
			"Auto discovery looks for portal segments. The selected " +
			"directory is \"" + directory + "\".");

		StringBuffer buffer = new StringBuffer();
		boolean writeToFile = true;
		boolean validConfig = false;
		boolean fileWritten = false;
		// The target is configLocation with ".properties" appended, e.g. "default" becomes
		// "default.properties".
		String config = configLocation + ".properties";
		// Each key is a path suffix to look for, and its list collects the directory prefix in
		// front of every match; only the keys of the chosen mode are put in, so the scan looks for
		// nothing else.
		Map<String, List<String>> matches = new HashMap<>();

		if (mode.equals("binary")) {
			matches.put("WEB-INF/lib/portal-impl.jar", new ArrayList<>());
			matches.put("portal-service.jar", new ArrayList<>());
		}
		else if (mode.equals("source")) {
			matches.put(
				"portal-impl/src/com/liferay/portal/util/PortalImpl.java",
				new ArrayList<>());
		}
		else {
			logger.warn("You can choose 'binary' or 'source' mode only.");

			return 1;
		}

		try {
			// Any exception thrown while walking the tree ends the command with 1 before any
			// property line is built.
			scanDirectory(directory, matches);
		}
		catch (Exception exp) {
			logger.error(
				"Problem finding paths: " +
				"WEB-INF/lib/portal-impl.jar :: portal-service.jar :: " +
				"portal-impl/src/com/liferay/portal/util/PortalImpl.java",
				exp);

			return 1;
		}

		if (mode.equals("binary")) {
			// at least 1 war
			if (matches.get("WEB-INF/lib/portal-impl.jar").size() > 0) {
				logger.debug("The WEB-INF/lib/portal-impl.jar has been " +
					"detected for patching.");
			}
			else {
				logger.warn("The WEB-INF/lib/portal-impl.jar has not been " +
					"detected in the given directory tree.");

				return 1;
			}

			// at least 1 global lib path
			if (matches.get("portal-service.jar").size() > 0) {
				logger.debug("The portal-service.jar has been detected for " +
					"patching.");
			}
			else {
				logger.warn("The portal-service.jar has not been detected " +
					"in the given directory tree.");

				return 1;
			}

			buffer.append(
				"patching.mode=binary" + Constants.LINE_SEPARATOR);

			List<String> war = matches.get("WEB-INF/lib/portal-impl.jar");

			// The jdk.version line is always written with the same value, whatever was found in
			// the tree.
			buffer.append("jdk.version=jdk6" + Constants.LINE_SEPARATOR);

			// One war.path line per prefix, e.g. a match at
			// "../tomcat/webapps/ROOT/WEB-INF/lib/portal-impl.jar" records
			// "../tomcat/webapps/ROOT/".
			for (String path : war) {
				buffer.append(
					"war.path=" + path + Constants.LINE_SEPARATOR);
			}

			List<String> globalLibs = matches.get("portal-service.jar");

			for (String path : globalLibs) {
				buffer.append(
					"global.lib.path=" + path + Constants.LINE_SEPARATOR);
			}

			if (globalLibs.size() > 0) {
				validConfig = true;

				// Several locations still count as a valid config, but the file is not written, so
				// the user gets every candidate in the log and picks one.
				if (war.size() > 1 || globalLibs.size() > 1) {
					// there is more possible discovery result

					logger.info(
						"The system found more possible locations. Please " +
						"include only one line per property in your " +
						"configuration. If you need to patch more Liferay " +
						"instances, please use profiles.");

					writeToFile = false;
				}
			}
		}

		// Source mode needs exactly one PortalImpl.java match: none or several end the command
		// with 1, and the single prefix becomes source.path.
		if (mode.equals("source") && !validConfig) {
			List<String> src = matches.get(
				"portal-impl/src/com/liferay/portal/util/PortalImpl.java");

			// at least 1 source
			if (src != null && src.size() > 0) {
				logger.debug("The portal-impl/src/com/liferay/portal/util/" +
					"PortalImpl.java has been detected for patching.");
			}
			else {
				logger.error("The portal-impl/src/com/liferay/portal/util/" +
					"PortalImpl.java has not been detected in the given " +
					"directory tree.");

				return 1;
			}

			if (src.size() == 1) {
				validConfig = true;
			}
			else {
				logger.error("Multiple sources are found, please specify a " +
					"path which contains only one source folder.");

				return 1;
			}

			buffer.append(
				"patching.mode=source" + Constants.LINE_SEPARATOR);

			buffer.append(
				"source.path=" +
				src.get(0) + Constants.LINE_SEPARATOR);
		}

		if (validConfig) {
			if (writeToFile) {
				File configFile = new File(config);

				// An existing configuration file is never overwritten; fileWritten stays false and
				// the buffer goes to the log below.
				if (!configFile.exists()) {
					try (FileOutputStream fos = new FileOutputStream(configFile)) {
						// getBytes uses the platform default charset.
						fos.write(buffer.toString().getBytes());

						fileWritten = true;

						logger.info("Configuration has been written into the " +
							config);
					}
					catch (Exception exp) {
						logger.error(
							"Problem writing configuration to file: " +
							config + ".", exp);

						return 1;
					}
				}
			}

			// Reached when writing was skipped for several locations or for an existing file; the
			// command still returns 1 because nothing was saved.
			if (!fileWritten) {
				logger.warn(
					"The configuration hasn't been saved. Please save this " +
					"to the " + config + " file:");
				logger.warn(buffer);

				logger.warn(
					"The configuration hasn't been saved. Please save this " +
					"to the " + config + " file.");

				return 1;
			}

			return 0;
		}

		logger.error("Auto discovery has not succeeded. Please specify a " +
			"directory which contains Liferay binaries or sources.");

		return 1;
	}

	/**
	 * Plain string suffix test against every key; the recorded prefix is the path with the key cut
	 * off, e.g. "../src/portal-impl/src/com/liferay/portal/util/PortalImpl.java" gives "../src/".
	 */
	private static void recordMatches(
		String dir, Map<String, List<String>> matches) {

		for (Map.Entry<String, List<String>> entry : matches.entrySet()) {

			if (dir.endsWith(entry.getKey())) {
				entry.getValue().add(
					dir.substring(
						0, dir.length() - entry.getKey().length()));
			}
		}
	}

	/**
	 * Scans the given directory for portal-related file or folders.
	 *
	 * @param dirPath the directory to scan
	 * @param matches the dictionary for storing matches
	 */
	private static void scanDirectory(
		String dirPath, Map<String, List<String>> matches) {

		File dir = new File(dirPath);
		// Only names accepted by ScanFilenameFilter are visited, and the filter also limits which
		// subdirectories the recursion enters.
		String[] subs = dir.list(new ScanFilenameFilter());

		// 1st remember anything interesting
		for (String sub : subs) {
			// A child path is the parent path plus the listed name, so recorded prefixes keep the
			// relative or absolute form of the directory argument.
			String subPath = PatchUtil.addTrailingSeparator(dirPath) + sub;

			// remember any matches
			recordMatches(subPath, matches);

			// Every entry is matched before any recursion, so a directory whose path ends in a key
			// is recorded as well as walked.
			File file = new File(subPath);

			if (file.isDirectory()) {
				// 2nd go deeper

				scanDirectory(subPath, matches);
			}
		}
	}

	private static Logger logger = Logger.getLogger(AutoDiscoverCommand.class);
}
