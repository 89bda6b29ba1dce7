/*
 * Holds a file name and a mode string, each set once by the constructor and returned unchanged by
 * its getter.
 */
package com.liferay.tools.patching;

public class DeleteFileEntry {
    private String _fileName;

    private String _mode;

    public DeleteFileEntry(String fileName, String mode) {
        _fileName = fileName;

        _mode = mode;
    }

    public String getFileName() {
        return _fileName;
    }

    public String getMode() {
        return _mode;
    }
}
