/*
 * Reads the portal-dependency-jars and portal-dependency-tlds lists from a plugin folder's
 * liferay-plugin-package.properties. A missing file leaves the properties empty, and a read
 * failure is only logged, so both lists are taken from whatever was loaded.
 */
package com.liferay.tools.patching.plugin;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PortalDependencies {

	private static Logger logger = Logger.getLogger(PortalDependencies.class);

	public PortalDependencies(final String pluginFolder) {
		final Properties properties = new Properties();
		InputStream is = null;
		try {
			final File propertiesFile = new File(pluginFolder + "/WEB-INF/liferay-plugin-package.properties");
			if (propertiesFile.exists()) {
				is = new FileInputStream(propertiesFile);
			}
			if (is != null) {
				properties.load(is);
			}
		} catch (final IOException e) {
			logger.info("Couldn't load " + pluginFolder + "/WEB-INF/liferay-plugin-package.properties", e);
		} finally {
			// A failure to close is logged rather than thrown, so it cannot replace the outcome of
			// loading.
			if (is != null) {
				try {
					is.close();
				} catch (final Exception e) {
					logger.error(e, e);
				}
			}
		}
		this.dependencyJars = PatchUtil.getListProperty(properties, "portal-dependency-jars");
		this.dependencyTlds = PatchUtil.getListProperty(properties, "portal-dependency-tlds");
	}

	public final String[] getDependencyJars() {
		return dependencyJars;
	}

	public final String[] getDependencyTlds() {
		return dependencyTlds;
	}

	private String[] dependencyJars;
	private String[] dependencyTlds;
}
