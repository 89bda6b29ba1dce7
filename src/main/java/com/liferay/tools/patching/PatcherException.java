package com.liferay.tools.patching;

/**
 * A general exception thrown in the patching tool.
 */
public final class PatcherException extends Exception
{
    /**
     * Either a plain failure or one with a message.
     */
    public PatcherException() { super(); }
    public PatcherException(String m) { super(m); }
}
