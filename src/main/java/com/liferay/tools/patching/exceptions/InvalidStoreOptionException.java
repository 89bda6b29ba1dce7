/*
 * Checked exception for a rejected store option; its constructors forward message and cause
 * unchanged to Exception and add no fields.
 */
package com.liferay.tools.patching.exceptions;

public class InvalidStoreOptionException extends Exception {

    public InvalidStoreOptionException() {
        super();
    }

    public InvalidStoreOptionException(String message) {
        super(message);
    }

    public InvalidStoreOptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidStoreOptionException(Throwable cause) {
        super(cause);
    }

}
