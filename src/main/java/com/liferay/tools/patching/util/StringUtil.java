package com.liferay.tools.patching.util;

public class StringUtil {

	/**
	 * Appends "/" unless the path already ends with one.
	 */
	public static String concatPathSeparator(String path) {
		if (path.endsWith("/")) {
			return path;
		}

		return path + "/";
	}

	/**
	 * Cuts the given number of folders off a folder path ending with "/", keeping the trailing
	 * slash, e.g. "a/b/c/" and 2 give "a/".
	 */
	public static String getParentDirPath(String path, int levels) {
		String parentPath = path;

		if (parentPath.endsWith("/")) {
			parentPath = parentPath.substring(0, parentPath.length() - 1);
		}

		for (int i = 0; i < levels; i++) {
			parentPath = parentPath.substring(0, parentPath.lastIndexOf("/"));
		}

		return parentPath + "/";
	}

	/**
	 * Null, empty and blank values count as null.
	 */
	public static boolean isNull(String value) {
		if ((value == null) || value.trim().isEmpty()) {
			return true;
		}

		return false;
	}

	public static String merge(Object[] array, String delimiter) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(delimiter);
			}

			sb.append(array[i]);
		}

		return sb.toString();
	}

	/**
	 * Turns backslashes into slashes; null stays null.
	 */
	public static String pathNormalizeToUnix(String path) {
		if (path == null) {
			return null;
		}

		return path.replace('\\', '/');
	}

	public static String replaceDoubleSlashesWithSlashes(String path) {
		return path.replaceAll("/{2,}", "/");
	}

}
