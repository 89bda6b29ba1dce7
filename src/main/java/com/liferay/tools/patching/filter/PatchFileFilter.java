package com.liferay.tools.patching.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This filter searches for files with names that end with .zip.
 */
public final class PatchFileFilter implements FilenameFilter {

	/**
	 * Filters for files with names that end with .zip.
	 */
	public final boolean accept(File dir, String name) {
		// The match is case-sensitive, so "fix.ZIP" is rejected.
		return name.endsWith(".zip");
	}

}
