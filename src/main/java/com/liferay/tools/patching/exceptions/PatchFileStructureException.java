/*
 * Checked exception for a patch file with an unexpected structure; its constructors forward
 * message and cause unchanged to Exception.
 */
package com.liferay.tools.patching.exceptions;

public class PatchFileStructureException extends Exception {

    public PatchFileStructureException() {
        super();
    }

    public PatchFileStructureException(String message) {
        super(message);
    }

    public PatchFileStructureException(String message, Throwable cause) {
        super(message, cause);
    }

    public PatchFileStructureException(Throwable cause) {
        super(cause);
    }

}
