/*
 * Reads the portal dependency jar and TLD lists from a plugin's liferay-plugin-package.properties
 * once, in the constructor. Both lists are read from the same Properties object.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.util.PropertiesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;

public class PluginPackage {

    public PluginPackage(String pluginPath) {
        Properties pluginPackageProperties = new Properties();
        InputStream is = null;

        try {
            TFile file = new PTFile(
                pluginPath + "/WEB-INF/liferay-plugin-package.properties").
                    getFile();

            // A missing file leaves the stream null, so loading is skipped and the properties stay
            // empty without any error.
            if (file.exists()) {
                is = new TFileInputStream(file);
            }

            if (is != null) {
                pluginPackageProperties.load(is);
            }
        }
        catch (IOException e) {
            // Load failures are logged at info level and the constructor continues with whatever
            // was loaded.
            _log.info(
                "Couldn't load " + pluginPath +
                    "/WEB-INF/liferay-plugin-package.properties",
                e);
        }
        finally {
            if (is != null) {
                // A failure while closing is logged rather than thrown, so construction still
                // completes.
                try {
                    is.close();
                }
                catch (Exception e) {
                    _log.error(e, e);
                }
            }
        }

        // When the file is absent or unreadable, both lists are read from an empty Properties
        // object.
        _portalDependencyJars = PropertiesUtil.getArrayProperty(
            pluginPackageProperties, "portal-dependency-jars");
        _portalDependencyTlds = PropertiesUtil.getArrayProperty(
            pluginPackageProperties, "portal-dependency-tlds");
    }

    public String[] getPortalDependencyJars() {
        return _portalDependencyJars;
    }

    public String[] getPortalDependencyTlds() {
        return _portalDependencyTlds;
    }


    private static Logger _log = Logger.getLogger(PluginPackage.class);

    private String[] _portalDependencyJars;
    private String[] _portalDependencyTlds;

}
