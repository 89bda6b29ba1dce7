/*
 * FilenameFilter that accepts names ending in ".properties" with a case-sensitive suffix test and
 * ignores the directory; "a.PROPERTIES" is rejected.
 */
package com.liferay.tools.patching.filter;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.io.File;
import java.io.FilenameFilter;

public class PropertyFileNameFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(PatcherConstants.PROPERTY_FILE_EXTENSION);
    }

}
