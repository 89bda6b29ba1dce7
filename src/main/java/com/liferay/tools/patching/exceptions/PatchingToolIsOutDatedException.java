/*
 * Checked exception signalling that the patching tool is outdated; each constructor forwards its
 * message and cause unchanged to Exception and adds no fields.
 */
package com.liferay.tools.patching.exceptions;

public class PatchingToolIsOutDatedException extends Exception {

    public PatchingToolIsOutDatedException() {
        super();
    }

    public PatchingToolIsOutDatedException(String message) {
        super(message);
    }

    public PatchingToolIsOutDatedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PatchingToolIsOutDatedException(Throwable cause) {
        super(cause);
    }

}
