/*
 * Checked exception for use of a restricted keyword; its constructors forward message and cause
 * unchanged to Exception and add no fields.
 */
package com.liferay.tools.patching.exceptions;

public class RestrictedKeywordException extends Exception {

    public RestrictedKeywordException() {
        super();
    }

    public RestrictedKeywordException(String message) {
        super(message);
    }

    public RestrictedKeywordException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestrictedKeywordException(Throwable cause) {
        super(cause);
    }

}
