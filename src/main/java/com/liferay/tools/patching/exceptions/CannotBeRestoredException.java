/*
 * Checked exception signalling that something cannot be restored; its four standard constructors
 * pass message and cause straight to Exception.
 */
package com.liferay.tools.patching.exceptions;

public class CannotBeRestoredException extends Exception {

    public CannotBeRestoredException() {
        super();
    }

    public CannotBeRestoredException(String message) {
        super(message);
    }

    public CannotBeRestoredException(String message, Throwable cause) {
        super(message, cause);
    }

    public CannotBeRestoredException(Throwable cause) {
        super(cause);
    }

}
