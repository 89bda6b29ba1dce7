/*
 * String defaults for configuration settings such as encoding, JDK version and patches folder,
 * plus the name of the binary patching mode.
 */
package com.liferay.tools.patching.configuration;

public class ConfigurationConstants {

	public static final String DEFAULT_AUTO_DISCOVERY_PATH = "../";
	public static final String DEFAULT_ENCODING = "UTF-8";
	public static final String DEFAULT_JDK_VERSION = "jdk6";
	public static final String DEFAULT_PATCHES_FOLDER = "patches";
	public static final String PATCHING_MODE_BINARY = "binary";

}
