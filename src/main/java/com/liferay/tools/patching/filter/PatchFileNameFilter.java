/*
 * FilenameFilter that accepts any name ending in ".zip" and ignores the directory argument; the
 * suffix test is case-sensitive, so "patch.ZIP" is rejected.
 */
package com.liferay.tools.patching.filter;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.io.File;
import java.io.FilenameFilter;

public class PatchFileNameFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        if (name.endsWith(PatcherConstants.PATCH_FILE_EXTENSION)) {
            return true;
        }

        return false;
    }

}
