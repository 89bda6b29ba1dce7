/*
 * Keeps the tool's configuration in static state. load builds one Properties object from a
 * built-in patches folder default, an optional defaults file and the profile file, then resolves
 * the patches folder to a canonical path. The getters read that shared object; several cache their
 * first result in static fields, and those caches are not cleared when load runs again. Folder
 * paths are returned with a trailing slash.
 */
package com.liferay.tools.patching.config;

import com.liferay.tools.patching.plugin.PatchUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PatchingConfig {

	public static String getAppName() {
		return "patching-tool";
	}

	public static String getGlobalLibPath() {
		if (globalLibPath == null) {
			globalLibPath = getFolderPath("global.lib.path");
		}

		return globalLibPath;
	}

	public static String getPatchesFolder() {
		return patchesFolder;
	}

	/**
	 * Before load has created the properties this returns ""; afterwards a missing key gives null.
	 */
	public static String getProperty(String key) {
		if (properties == null) {
			return "";
		}

		String value = properties.getProperty(key);

		if (value != null) {
			value = value.trim();
		}

		return value;
	}

	/**
	 * A missing key yields defaultValue, which is trimmed just like a stored value.
	 */
	public static String getProperty(String key, String defaultValue) {
		String value = properties.getProperty(key, defaultValue);

		if (value != null) {
			value = value.trim();
		}

		return value;
	}

	public static String getSourcePath() {
		if (sourcePath == null) {
			sourcePath = getFolderPath("source.path");
		}

		return sourcePath;
	}

	public static String getWarPath() {
		if (warPath == null) {
			warPath = getFolderPath("war.path");
		}

		return warPath;
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static boolean isSkipWritePermissionCheck() {
		if (skipWritePermissionCheck == null) {
			String value =
				getProperty("skip.write.permission.check", "false");

			skipWritePermissionCheck = Boolean.valueOf(value);
		}

		return skipWritePermissionCheck;
	}

	/**
	 * Only a trimmed value of exactly source turns source mode on; a missing key gives false, and
	 * the answer is fixed after the first call.
	 */
	public static boolean isSourceMode() {
		if (sourceMode != null) {
			return sourceMode;
		}

		String patchingMode = getProperty("patching.mode");

		sourceMode = ("source".equals(patchingMode));

		return sourceMode;
	}

	public static Properties load(String fileName)
		throws ConfigurationException, IOException {

		profileName = fileName;

		// Each load starts a fresh Properties. Later loads overwrite earlier keys, so the profile
		// file overrides the defaults file, which overrides the built-in patches folder.
		properties = new Properties();

		// built-in default
		properties.setProperty("patches.folder", "patches/");

		// default config
		File defaultConfig = new File("patching-tool-default.properties");

		// A defaults file that fails to load is only logged; the profile is still read.
		if (defaultConfig.exists()) {
			try (FileInputStream fileInputStream = new FileInputStream(defaultConfig)) {
				properties.load(fileInputStream);
			} catch (Exception e) {
				logger.error("Problem during loading profile: " + fileName);

				if (logger.isDebugEnabled()) {
					logger.debug(e);
				}
			}
		}

		// custom config

		File config = new File(profileName + ".properties");

		// A missing profile returns null with loaded still false, while properties already holds
		// the defaults for later getters.
		if (!config.exists()) {
			return null;
		}

		try (FileInputStream fileInputStream = new FileInputStream(config)) {
			properties.load(fileInputStream);
		} catch (Exception e) {
			logger.error("Problem during loading profile: " + fileName);

			if (logger.isDebugEnabled()) {
				logger.debug(e);
			}

			// A profile that cannot be read is not loaded, as if it were missing.
			return null;
		}

		// Set before the folder check, so loaded stays true even when ConfigurationException is
		// thrown below.
		loaded = true;

		// check patches folder

		String patchesFolder = getProperty("patches.folder");

		File pFolder = new File(patchesFolder);

		// A relative value such as the default patches/ is resolved against the working directory
		// into an absolute canonical path.
		if (pFolder.exists() && pFolder.isDirectory()) {
			PatchingConfig.patchesFolder = pFolder.getCanonicalPath();
		} else {
			throw new ConfigurationException(
				"Couldn't find the patches folder: " + patchesFolder);
		}

		return properties;
	}

	/**
	 * Adds a trailing slash when absent, so lib becomes lib/. A null result from
	 * replaceBackslashes is returned unchanged.
	 */
	private static String getFolderPath(String key) {
		String path = getProperty(key);

		path = PatchUtil.replaceBackslashes(path);

		if (path == null) {
			return null;
		}

		if (!path.endsWith("/")) {
			path += "/";
		}

		return path;
	}

	private static Logger logger = Logger.getLogger(PatchingConfig.class);

	/**
	 * Cached only once non-null; while the key is missing the lookup repeats on every call.
	 */
	private static String globalLibPath;

	private static Properties properties;

	/**
	 * Holds the canonical path set by load, not the raw property value kept in load's local
	 * variable of the same name.
	 */
	private static String patchesFolder;
	private static String profileName;
	private static boolean loaded;
	/**
	 * Boxed so that null can mean not yet computed.
	 */
	private static Boolean skipWritePermissionCheck;
	private static Boolean sourceMode;
	private static String sourcePath;
	private static String warPath;

}
