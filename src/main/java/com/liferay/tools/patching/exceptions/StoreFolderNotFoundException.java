/*
 * Checked exception for a store folder that cannot be found; its constructors forward message and
 * cause unchanged to Exception and add no fields.
 */
package com.liferay.tools.patching.exceptions;

public class StoreFolderNotFoundException extends Exception {

    public StoreFolderNotFoundException() {
        super();
    }

    public StoreFolderNotFoundException(String message) {
        super(message);
    }

    public StoreFolderNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public StoreFolderNotFoundException(Throwable cause) {
        super(cause);
    }

}
