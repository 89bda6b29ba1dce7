/*
 * Filters directory listings so that any entry whose name begins with a dot, such as .git, is
 * rejected.
 */
package com.liferay.tools.patching.filter;

import java.io.File;
import java.io.FilenameFilter;

public class FindingPortalSegmentsFileNameFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return !name.startsWith(".");
    }
}
