/*
 * Checked exception for a product consistency failure; its constructors forward message and cause
 * unchanged to Exception and add no fields.
 */
package com.liferay.tools.patching.exceptions;

public class ProductConsistencyException extends Exception {

    public ProductConsistencyException() {
        super();
    }

    public ProductConsistencyException(String message) {
        super(message);
    }

    public ProductConsistencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProductConsistencyException(Throwable cause) {
        super(cause);
    }

}
