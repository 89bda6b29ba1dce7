package com.liferay.tools.patching.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filter that accepts every file
 */
public class AllFilenameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return true;
	}
	
}
