package com.liferay.tools.patching;

import com.liferay.tools.patching.plugin.PluginDependency;

import de.schlichtherle.io.ArchiveDetector;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Custom archive detector implementation for plain text file handling.
 *
 */
public class PlainFileArchiveDetector extends ArchiveDetectorSelector {

	/**
	 * Creates a detector instance for the given plugins.
	 *
	 * @param plugins the plugins to work with
	 */
	public PlainFileArchiveDetector(PluginDependency[] plugins) {
		plainFileSuffixes = new HashSet<>();

		for (PluginDependency plugin : plugins) {
			plainFileSuffixes.add(plugin.getPluginPath());

			// add only the more relative path
			String portalPath = plugin.getPortalPath();
			// Keeps the portal path from its first '/' onward, e.g. "a/b/c.xml" becomes
			// "/b/c.xml". If the path has no '/', indexOf gives -1 and substring throws.
			plainFileSuffixes.add(portalPath.substring(
				portalPath.indexOf('/')));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.liferay.tools.patching.ArchiveDetectorSelector#selectDetector(
	 *     java.lang.String)
	 */
	@Override
	public final ArchiveDetector selectDetector(String path) {
		if (plainFileSuffixes != null) {
			for (String suffix : plainFileSuffixes) {
				if (path.endsWith(suffix)) {
					logger.debug(path +
						" will be read as a file, not an archive");

					// The NULL detector makes a matched path be read as a plain file. Any other
					// path gets DEFAULT, which treats archive suffixes as archives.
					return ArchiveDetector.NULL;
				}
			}
		}

		return ArchiveDetector.DEFAULT;
	}

	private static Logger logger = Logger
		.getLogger(PlainFileArchiveDetector.class);

	private Set<String> plainFileSuffixes = null;

}
