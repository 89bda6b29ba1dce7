/*
 * Classifies the OS by a substring match on the lowercased os.name, read once at class load.
 */
package com.liferay.tools.patching.util;

public class OSUtil {

	public static boolean isLinux() {
		return _OS.contains("linux");
	}

	public static boolean isWindows() {
		return _OS.contains("windows");
	}

	private static final String _OS = System.getProperty("os.name", "unknown").toLowerCase();

}
