/*
 * Collects manifest attributes for module files, keyed by each file's path, and skips any file
 * whose path lies under an osgi/state directory. The constructor replaces null or empty input with
 * an empty list and runs processFiles at once, so the map is filled by the time construction
 * returns.
 */
package com.liferay.tools.patching.modules;

import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;

import org.apache.log4j.Logger;

public class ModuleFileProcessor {

    public ModuleFileProcessor(Collection<File> files) {
        if ((null == files) || files.isEmpty()) {
            _files = Collections.emptyList();
        }
        else {
            _files = files;
        }
        processFiles();
    }

    public Map<String, Attributes> getModuleAttributesMap() {
        return _moduleAttributesMap;
    }

    /**
     * The map is never cleared, so calling this again re-reads each file and overwrites the
     * entries it already holds.
     */
    public void processFiles() {
        for (File file : _files) {
            if (_containsIgnoredDirectory(file)) {
                continue;
            }
            Attributes attributes = FileUtil.getModuleAttributes(file);

            // Files for which FileUtil.getModuleAttributes returns null are left out of the map.
            if (null != attributes) {
                // The key is file.getPath() exactly as given, so one file reached through two
                // different path strings gets two entries.
                _moduleAttributesMap.put(file.getPath(), attributes);
            }
            
        }

        _log.info("");
    }

    private boolean _containsIgnoredDirectory(File file) {
        String path = file.getPath();
        // Lower-cases the path before the test so the match ignores letter case; for example,
        // "/opt/OSGi/State/a.jar" becomes "/opt/osgi/state/a.jar" and is skipped.
        String normalizedPath =
            StringUtil.pathNormalizeToUnix(path.toLowerCase());

        return normalizedPath.contains("/osgi/state/");
    }

    private static Logger _log = Logger.getLogger(ModuleFileProcessor.class);

    private Collection<File> _files;
    private Map<String, Attributes> _moduleAttributesMap = new HashMap<>();

}
