/*
 * Reports whether the running Java version string begins with 11.
 */
package com.liferay.tools.patching.util;

public class SysUtil {
	
	public static boolean isJDK11() {
		String version = System.getProperty("java.version");
		return version.startsWith("11");
	}
}
