/*
 * Holds the key names used for the elements of an LPKG file as shared string constants, so every
 * reader and writer spells them the same way; the class has no state or methods.
 */
package com.liferay.tools.patching.constants;

/**
 * Constants for the elements of the LPKG file
 */
public class LPKGConstants {
    public static final String BUNDLES = "bundles";
    public static final String CATEGORY = "category";
    public static final String CONTEXT_NAMES = "context-names";
    public static final String DESCRIPTION = "description";
    public static final String ICON_URL = "icon-url";
    public static final String REMOTE_APP_ID = "remote-app-id";
    public static final String TITLE = "title";
    public static final String VERSION = "version";
}
