/*
 * Checked exception built either from a message or by wrapping another Exception, not any
 * Throwable, as its cause.
 */
package com.liferay.tools.patching.exceptions;

public class PatchingToolVersionException extends Exception {

    public PatchingToolVersionException(Exception cause) {
        super(cause);
    }

    public PatchingToolVersionException(String message) {
        super(message);
    }

}
