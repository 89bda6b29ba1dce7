package com.liferay.tools.patching.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This filter searches for non-hidden files.
 * Files with names that contain a dot at the beginning are hidden.
 */
public final class VisibleFileFilter implements FilenameFilter {

	/**
	 * Filters for non-hidden files.
	 */
	public final boolean accept(File dir, String name) {
		// Only the name is checked and dir is ignored, so ".git" is rejected and "a.txt" is
		// accepted.
		return !name.startsWith(".");
	}

}
