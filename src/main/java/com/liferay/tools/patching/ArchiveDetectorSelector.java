package com.liferay.tools.patching;

import com.liferay.tools.patching.plugin.PatchUtil;

import de.schlichtherle.io.AbstractArchiveDetector;
import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.archive.spi.ArchiveDriver;

/**
 *
 * Abstract class which is capable of select a matching detector for the given
 * file.
 *
 */
public abstract class ArchiveDetectorSelector extends AbstractArchiveDetector {

	/* (non-Javadoc)
	 * @see de.schlichtherle.io.ArchiveDetector#getArchiveDriver(
	 *     java.lang.String)
	 */
	public ArchiveDriver getArchiveDriver(String path) {
		// The detector is chosen from the normalized path, but that detector is then handed the
		// path exactly as the caller gave it. Suffix matching sees one separator style, while the
		// driver still sees the original path.
		return selectDetector(PatchUtil.normalizePath(path)).getArchiveDriver(path);
	}

	/**
	 * The detector selector method.
	 *
	 * @param path the path where the archive is
	 * @return the detector which will treat the referenced file
	 */
	public abstract ArchiveDetector selectDetector(String path);
}
