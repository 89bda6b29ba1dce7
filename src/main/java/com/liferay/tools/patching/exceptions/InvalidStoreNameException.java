/*
 * Checked exception for a rejected store name; its constructors forward message and cause
 * unchanged to Exception and add no fields.
 */
package com.liferay.tools.patching.exceptions;

public class InvalidStoreNameException extends Exception {

    public InvalidStoreNameException() {
        super();
    }

    public InvalidStoreNameException(String message) {
        super(message);
    }

    public InvalidStoreNameException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidStoreNameException(Throwable cause) {
        super(cause);
    }

}
