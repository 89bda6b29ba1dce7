/*
 * Defines a checked exception that callers must catch or declare; each constructor passes its
 * arguments unchanged to the matching Exception constructor, including the suppression and
 * writable stack-trace flags.
 */
package com.liferay.tools.patching.exceptions;

public class SeparationException extends Exception {
    public SeparationException() {
    }

    public SeparationException(String message) {
        super(message);
    }

    public SeparationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SeparationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public SeparationException(Throwable cause) {
        super(cause);
    }
}
