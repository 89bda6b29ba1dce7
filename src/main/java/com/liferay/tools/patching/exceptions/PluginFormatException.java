/*
 * Subclass of PatchFormatException for malformed plugins, so a handler catching
 * PatchFormatException also receives it; the constructors forward message and cause unchanged.
 */
package com.liferay.tools.patching.exceptions;

public class PluginFormatException extends PatchFormatException {

    public PluginFormatException() {
        super();
    }

    public PluginFormatException(String message) {
        super(message);
    }

    public PluginFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginFormatException(Throwable cause) {
        super(cause);
    }

}
