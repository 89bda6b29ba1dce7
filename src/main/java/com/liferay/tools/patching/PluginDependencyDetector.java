package com.liferay.tools.patching;

import com.liferay.tools.patching.install.PluginDependency;

import de.schlichtherle.io.ArchiveDetector;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * An archive detector which is able to tell TrueZiP to treat the files
 * of known plugin dependencies as regular files, even if they contain
 * the zip extension.
 */
public class PluginDependencyDetector extends AbstractArchiveDetector {
	
	private static Logger log = Logger.getLogger(PluginDependencyDetector.class);
	
	private Set<String> excluded = null;

	public PluginDependencyDetector(PluginDependency[] _knownDependencies) {
		excluded = new HashSet<>();
		
		for (PluginDependency x : _knownDependencies) {
			excluded.add(x.getPluginPath());
			
			final String path = x.getPortalPath();
			// The filename is the portal path starting at its first "/". A path with no "/"
			// throws, because indexOf returns -1.
			final String filename = path.substring(path.indexOf('/'));
			excluded.add(filename);
		}
	}

	@Override
	public final ArchiveDetector detectArchive(String _path) {
		if (excluded != null) {
			for (String filename : excluded) {
				// Matching is by path suffix, and any match makes the path a plain file instead of
				// an archive.
				if (_path.endsWith(filename)) {
					log.debug(_path+" will be read as a file, not an archive");
					return ArchiveDetector.NULL;
				}
			}
		}

		return ArchiveDetector.DEFAULT;
	}

}
