/*
 * Subclass of PatchFormatException for requirement problems, so a handler catching
 * PatchFormatException also receives it; the constructors forward message and cause unchanged.
 */
package com.liferay.tools.patching.exceptions;

public class RequirementsException extends PatchFormatException {

    public RequirementsException() {
        super();
    }

    public RequirementsException(String message) {
        super(message);
    }

    public RequirementsException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequirementsException(Throwable cause) {
        super(cause);
    }

}
