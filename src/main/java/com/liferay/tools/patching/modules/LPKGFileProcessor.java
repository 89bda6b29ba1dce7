/*
 * Collects the properties of marketplace property files found among the given TrueVFS files, keyed
 * by each file's canonical or absolute path. The constructor swaps a null or empty collection for
 * an empty list and scans at once, so the map is complete when construction returns.
 * getSuitePropertiesMap hands back the live map itself, so changes made by a caller show up in
 * this instance.
 */
package com.liferay.tools.patching.modules;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;

public class LPKGFileProcessor {

    public LPKGFileProcessor(Collection<TFile> files) {
        if (files != null && !files.isEmpty()) {
            this._files = files;
        } else {
            this._files = Collections.emptyList();
        }
        processFiles();
    }

    public Map<String, Properties> getSuitePropertiesMap() {
        return _suitePropertiesMap;
    }

    protected void processFiles() {
        Properties properties;
        for (TFile file : _files) {
            // The match ignores case and looks only at the end of the path, so
            // Liferay-Marketplace.properties in any directory is read as well.
            if (!file.getCanOrAbsPath().toLowerCase().
                endsWith("liferay-marketplace.properties")) {
                continue;
            }
            properties = new Properties();
            try (InputStream inputStream =
                     new TFileInputStream(file.toString())) {
                properties.load(inputStream);
            } catch (Exception e) {
                _log.error("Problem during loading the properties file: " +
                    file);
                _log.debug(e);
            }
            // A file that failed to load or held no keys adds no entry, but keys loaded before an
            // error are still kept.
            if (!properties.isEmpty()) {
                _suitePropertiesMap.put(file.getCanOrAbsPath(), properties);
            }
        }
    }

    private static Logger _log = Logger.getLogger(LPKGFileProcessor.class);
    private Collection<TFile> _files;
    private Map<String, Properties> _suitePropertiesMap = new HashMap<>();
}
