/*
 * Checked exception for a malformed patch and the parent of PluginFormatException and
 * RequirementsException, so catching it also catches both.
 */
package com.liferay.tools.patching.exceptions;

public class PatchFormatException extends Exception {

    public PatchFormatException() {
        super();
    }

    public PatchFormatException(String message) {
        super(message);
    }

    public PatchFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public PatchFormatException(Throwable cause) {
        super(cause);
    }

}
