package com.liferay.tools.patching;

import de.schlichtherle.io.ArchiveDetector;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * An archive detector which is able to tell TrueZiP to treat given files
 * as regular files and not as zip archives, even if they contain the zip
 * extension.
 */
public class FileSetArchiveDetector extends AbstractArchiveDetector {
	
	private static Logger log = Logger.getLogger(FileSetArchiveDetector.class);
	
	private Set<String> files = null;

	public FileSetArchiveDetector(Set<String> _files) {
		files = _files;
	}

	public final Set<String> getFiles() {
		return files;
	}

	@Override
	public final ArchiveDetector detectArchive(String _path) {
		// Matching is by path suffix, so a set entry like "a.zip" also matches "xa.zip". A null
		// set treats everything as an archive.
		if (files != null) {
			for (String filename : files) {
				if (_path.endsWith(filename)) {
					log.debug(_path+" will be read as a file, not an archive");
					return ArchiveDetector.NULL;
				}
			}
		}

		return ArchiveDetector.DEFAULT;
	}

}
