/*
 * Checked exception carrying only a message; it is unrelated to java.nio.file.InvalidPathException
 * despite the shared name.
 */
package com.liferay.tools.patching.exceptions;

public class InvalidPathException extends Exception {

    public InvalidPathException(String message) {
        super(message);
    }

}
