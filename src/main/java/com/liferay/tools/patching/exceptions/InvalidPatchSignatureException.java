/*
 * Checked exception for an invalid patch signature; each constructor forwards its message and
 * cause unchanged to Exception and adds no fields.
 */
package com.liferay.tools.patching.exceptions;

public class InvalidPatchSignatureException extends Exception {

    public InvalidPatchSignatureException() {
        super();
    }

    public InvalidPatchSignatureException(String message) {
        super(message);
    }

    public InvalidPatchSignatureException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidPatchSignatureException(Throwable cause) {
        super(cause);
    }

}
