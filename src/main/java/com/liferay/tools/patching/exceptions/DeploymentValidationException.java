/*
 * Checked exception for a failed deployment validation; its constructors pass message and cause to
 * Exception and add no state of their own.
 */
package com.liferay.tools.patching.exceptions;

public class DeploymentValidationException extends Exception {

    public DeploymentValidationException() {
        super();
    }

    public DeploymentValidationException(String message) {
        super(message);
    }

    public DeploymentValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passing false for writableStackTrace skips capturing the stack trace, and passing false for
     * enableSuppression makes addSuppressed ignore suppressed exceptions.
     */
    public DeploymentValidationException(
        String message, Throwable cause, boolean enableSuppression,
        boolean writableStackTrace) {

        super(message, cause, enableSuppression, writableStackTrace);
    }

    public DeploymentValidationException(Throwable cause) {
        super(cause);
    }

}
