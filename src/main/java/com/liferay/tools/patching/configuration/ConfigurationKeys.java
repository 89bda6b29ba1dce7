/*
 * Property names looked up in the profile properties files. Configuration reads the connection
 * timeout, every path key, the patches folder and the write-permission flag through these
 * constants, caching most of them after the first read, while its isSigarDisabled uses a literal
 * equal to DISABLE_SIGAR.
 */
package com.liferay.tools.patching.configuration;

public class ConfigurationKeys {

	/**
	 * Parsed as an integer; missing or non-numeric gives 5000.
	 */
	public static final String CONNECTION_TIMEOUT = "connection.timeout";
	public static final String DEVELOPMENT_MODE = "development.mode";
	/**
	 * Defaults to "diff/" before any file is read.
	 */
	public static final String DIFF_PATH = "diff.path";
	public static final String DISABLE_SIGAR = "disable.sigar";
	public static final String GLOBAL_LIB_PATH = "global.lib.path";
	public static final String GLOWROOT_PATH = "glowroot.path";
	public static final String JDK_VERSION = "jdk.version";
	/**
	 * Also the base of the OSGi path, which appends "/osgi/" to it.
	 */
	public static final String LIFERAY_HOME = "liferay.home";
	/**
	 * Defaults to "patches/"; load rejects a value that is not an existing directory.
	 */
	public static final String PATCHES_FOLDER = "patches.folder";
	public static final String PATCHING_MODE = "patching.mode";
	public static final String PLUGIN_DISCOVERY_METHOD = "plugin.discovery.method";
	/**
	 * Each proxy protocol has its own host, port, user and password key.
	 */
	public static final String PROXY_HTTP_HOST = "proxy.http.host";
	public static final String PROXY_HTTP_PASSWORD = "proxy.http.password";
	public static final String PROXY_HTTP_PORT = "proxy.http.port";
	public static final String PROXY_HTTP_USER = "proxy.http.user";
	public static final String PROXY_HTTPS_HOST = "proxy.https.host";
	public static final String PROXY_HTTPS_PASSWORD = "proxy.https.password";
	public static final String PROXY_HTTPS_PORT = "proxy.https.port";
	public static final String PROXY_HTTPS_USER = "proxy.https.user";
	public static final String PROXY_SOCKS_HOST = "proxy.socks.host";
	public static final String PROXY_SOCKS_PASSWORD = "proxy.socks.password";
	public static final String PROXY_SOCKS_PORT = "proxy.socks.port";
	public static final String PROXY_SOCKS_USER = "proxy.socks.user";
	public static final String SERVER_STATUS_SCRIPT = "server.status.script";
	/**
	 * Read with a default of "false".
	 */
	public static final String SKIP_WRITE_PERMISSION_CHECK = "skip.write.permission.check";
	public static final String TOOLS_PATH = "tools.path";
	public static final String UPDATE_CACHE = "update.cache";
	public static final String WAR_PATH = "war.path";

}
