package com.liferay.tools.patching.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This filter searches for files with names that end with .properties.
 */
public final class PropertiesFileFilter implements FilenameFilter {

	/**
	 * Filters for files with names that end with .properties.
	 */
	public final boolean accept(File dir, String name) {
		// The match is case-sensitive and uses only the name; dir is ignored.
		return name.endsWith(".properties");
	}

}
