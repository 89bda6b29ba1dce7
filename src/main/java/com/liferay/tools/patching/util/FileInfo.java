/*
 * Holds one file touched by a patch: the file inside the patch, the file it corresponds to, the
 * owning Patch, its path within the patch, and whether the patch adds or removes it.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.patch.Patch;

import java.io.File;

public class FileInfo {

	/**
	 * Values are set only here, because the class has no setters.
	 */
	public FileInfo(File patchFile, File originalFile, Patch patch, String patchPath, boolean isNewFile, boolean isRemovedFile) {
		_patchFile = patchFile;
		_originalFile = originalFile;
		_patch = patch;
		_patchPath = patchPath;
		_newFile = isNewFile;
		_removedFile = isRemovedFile;
	}

	public File getOriginalFile() {
		return _originalFile;
	}
	
	public Patch getPatch() {
		return _patch;
	}

	public File getPatchFile() {
		return _patchFile;
	}

	public String getPatchPath() {
		return _patchPath;
	}

	public boolean isNewFile() {
		return _newFile;
	}
	
	public boolean isRemovedFile() {
		return _removedFile;
	}
	
	private boolean _newFile;
	private File _originalFile;
	private Patch _patch;
	private File _patchFile;
	private String _patchPath;
	private boolean _removedFile;
	
}
