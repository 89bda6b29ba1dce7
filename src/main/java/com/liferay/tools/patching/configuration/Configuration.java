/*
 * Holds the process-wide configuration as static state. load fills one Properties object from
 * built-in defaults, then patching-tool-default.properties, then the profile's own file, later
 * sources overriding earlier keys. Getters read it with values trimmed, and several path and flag
 * getters cache their first result in static fields, so later load or setProperty calls do not
 * change what they return. failIfNotConfigured passes only once load has read a profile file.
 * Failures inside load are rethrown unchanged and unchecked through sneakyThrow.
 */
package com.liferay.tools.patching.configuration;

import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Configuration {

	public static void failIfNotConfigured() {
		if (!_profileConfigured) {
			throw sneakyThrow(new NotConfiguredException());
		}
	}

	public static boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key);

		// Values that StringUtil.isNull accepts yield the default.
		if (StringUtil.isNull(value)) {
			return defaultValue;
		}

		value = value.trim();

		// A fixed en-US locale keeps lowercasing independent of the system locale, such as Turkish
		// dotted I.
		value = value.toLowerCase(_defaultLocale);

		// Only "true" in any case counts as true, e.g. " TRUE " gives true, but "yes" or "1" give
		// false.
		return value.equals("true");
	}

	public static String getCommandName() {
		return _COMMAND_NAME;
	}

	public static Integer getConnectionTimeout() {
		// Cached after the first call; a missing or non-numeric value gives 5000.
		if (_connectionTimeout == null) {
			_connectionTimeout = getIntegerProperty(
					ConfigurationKeys.CONNECTION_TIMEOUT, 5000);
		}

		return _connectionTimeout;
	}

	public static String getDiffPath() {
		if (_diffPath == null) {
			_diffPath = _getPath(ConfigurationKeys.DIFF_PATH);
		}

		return _diffPath;
	}

	public static String getFileName() {
		return _profile + ".properties";
	}

	public static String getGlobalLibPath() {
		if (_globalLibPath == null) {
			_globalLibPath = _getPath(ConfigurationKeys.GLOBAL_LIB_PATH);
		}

		return _globalLibPath;
	}

	public static String getGlowrootPath() {
		if (_glowrootPath == null) {
			_glowrootPath = _getPath(ConfigurationKeys.GLOWROOT_PATH);
		}

		return _glowrootPath;
	}

	public static int getIntegerProperty(String propertyName, int defaultValue) {
		try {
			String value = getProperty(propertyName);

			// The value is already trimmed, so " 42 " gives 42; a missing key gives null, which
			// parseInt rejects, so the default is returned, as it is for "5s".
			return Integer.parseInt(value);
		}
		catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	public static String getLiferayHomePath() {
		if (_liferayHomePath == null) {
			_liferayHomePath = _getPath(ConfigurationKeys.LIFERAY_HOME);
		}

		return _liferayHomePath;
	}

	public static String getOSGiBasePath() {
		if (_osgiBasePath == null) {
			_osgiBasePath =
				_getPath(ConfigurationKeys.LIFERAY_HOME) + "/osgi/";
		}

		return _osgiBasePath;
	}

	public static String getPatchesFolder() {
		return _patchesFolder;
	}

	public static String getProperty(String propertyName) {
		if (_configuration == null) {
			// Before load this returns an empty string, after load a missing key returns null.
			return "";
		}

		String property = _configuration.getProperty(propertyName);

		if (property != null) {
			property = property.trim();
		}

		return property;
	}

	public static String getProperty(
		String propertyName, String defaultValue) {

		if (_configuration == null) {
			return defaultValue;
		}

		String property = _configuration.getProperty(
			propertyName, defaultValue);

		if (property != null) {
			property = property.trim();
		}

		return property;
	}

	public static String getToolsPath() {
		if (_toolsPath == null) {
			_toolsPath = _getPath(ConfigurationKeys.TOOLS_PATH);
		}

		return _toolsPath;
	}

	public static String getWarPath() {
		if (_warPath == null) {
			_warPath = _getPath(ConfigurationKeys.WAR_PATH);
		}

		return _warPath;
	}

	public static boolean isProfileConfigured() {
		return _profileConfigured;
	}

	public static boolean isSigarDisabled() {
		if (_disableSigar == null) {
			_disableSigar = getBooleanProperty("disable.sigar", false);
		}

		return _disableSigar;
	}

	public static boolean isSkipWritePermissionCheck() {
		if (_skipWritePermissionCheck == null) {
			// Boolean.valueOf ignores case, so "True" enables it; anything other than "true"
			// disables it.
			_skipWritePermissionCheck = Boolean.valueOf(
					getProperty(ConfigurationKeys.SKIP_WRITE_PERMISSION_CHECK, "false"));
		}

		return _skipWritePermissionCheck;
	}

	public static Properties load(String profileName) {
		try {
			// Set first because getFileName builds the profile file name from it.
			_profile = profileName;

			_configuration = new Properties();

			// Defaults go in before either file so both can override them.
			_setDefaultValues();

			File generalFile = new File("patching-tool-default.properties");

			// The general file is optional; a read error is logged and keys read so far are kept.
			if (generalFile.exists()) {
				FileInputStream fileInputStream = new FileInputStream(
					generalFile);

				try {
					_configuration.load(fileInputStream);
				}
				catch (Exception e) {
					_log.error(
						"Problem during loading profile: " + profileName);

					if (_log.isDebugEnabled()) {
						_log.debug(e);
					}
				}
				finally {
					FileUtil.closeQuietly(fileInputStream);
				}
			}

			File file = new File(getFileName());

			// The defaults and general file are already loaded, but the configured flag is left
			// unchanged.
			if (!file.exists()) {
				return null;
			}

			FileInputStream fileInputStream = new FileInputStream(file);

			try {
				_configuration.load(fileInputStream);
			}
			catch (Exception e) {
				_log.error("Problem during loading profile: " + profileName);

				if (_log.isDebugEnabled()) {
					_log.debug(e);
				}
			}
			finally {
				FileUtil.closeQuietly(fileInputStream);
			}

			// Set even when reading the profile file failed above.
			_profileConfigured = true;

			// "patches/" from the defaults unless a file overrides it.
			String patchesFolder = getProperty(
				ConfigurationKeys.PATCHES_FOLDER);

			File patchesFolderFile = new File(patchesFolder);

			if (patchesFolderFile.exists() &&
				patchesFolderFile.isDirectory()) {

				// Canonical form resolves a relative path against the working directory and drops
				// "." and "..".
				_patchesFolder = patchesFolderFile.getCanonicalPath();
			}
			else {
				// Thrown after the configured flag is already true.
				throw new ConfigurationException(
					"Could not find the patches folder: " + patchesFolder);
			}

			return _configuration;
		}
		catch (Throwable throwable) {
			// Rethrows I/O and configuration errors as they are, without wrapping.
			throw sneakyThrow(throwable);
		}
	}

	public static void setProperty(String propertyName, String propertyValue) {
		// load must run first, as it creates _configuration.
		_configuration.setProperty(propertyName, propertyValue);
	}

	private static String _getPath(String key) {
		// Appends a trailing slash, e.g. "/opt/liferay" becomes "/opt/liferay/"; a null path stays
		// null.
		String path = StringUtil.pathNormalizeToUnix(getProperty(key));

		if (path == null) {
			return null;
		}

		if (!path.endsWith("/")) {
			path += "/";
		}

		return path;
	}

	private static void _setDefaultValues() {
		setProperty(ConfigurationKeys.PATCHES_FOLDER, "patches/");
		setProperty(ConfigurationKeys.DIFF_PATH, "diff/");
	}

	// Rethrows any throwable without declaring it

	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable throwable)
		throws T {

		throw (T)throwable;
	}

	private static final String _COMMAND_NAME = "patching-tool";

	private static Logger _log = Logger.getLogger(
		Configuration.class);

	/**
	 * Null until load; replaced with a new object on each load.
	 */
	private static Properties _configuration;
	private static Integer _connectionTimeout;
	private static final Locale _defaultLocale = new Locale("en", "US");
	private static String _diffPath;
	private static Boolean _disableSigar;
	private static String _globalLibPath;
	private static String _glowrootPath;
	private static String _liferayHomePath;
	private static String _osgiBasePath;
	private static String _patchesFolder;
	private static String _profile;
	/**
	 * Only ever set to true.
	 */
	private static boolean _profileConfigured;
	private static Boolean _skipWritePermissionCheck;
	private static String _toolsPath;
	private static String _warPath;

}
