/*
 * Holds shared constants: file and folder names, file extensions, property-style keys, a list of
 * restricted store folder names and integer patch state codes. getStateShortName turns each state
 * code into a one-character symbol and returns "?" for any value that is not one of the listed
 * states.
 */
package com.liferay.tools.patching.constants;

public class PatcherConstants {

    public static final String BACKUP_DIR = "patching_backup";
    public static final String BINARIES_PATH = "binaries";
    public static final String DEFAULT_PROPERTIES = "default.properties";
    public static final String DOT_LIFERAY_HOME = ".liferay-home";
    public static final String GLOBAL_LIB_FOLDER = "GLOBAL_LIB_PATH";
    public static final String GLOWROOT_FOLDER = "glowroot";
    public static final String GLOWROOT_PLUGIN_FREEMARKER_JAR = "com.liferay.glowroot.plugin.freemarker.jar";
    public static final String NA = "Not available";
    public static final String OSGI_BASE_PATH = "OSGI_BASE_PATH";
    public static final String PATCH_FILE_EXTENSION = ".zip";
    public static final String PATCHING_HISTORY_FILE = "patching-history.txt";
    public static final String PATCHING_TOOL_VERSION_KEY = "Patching-Tool-Version";
    public static final String PATCHING_TOOL_VERSION_KEY_DISPLAY_NAME = "Patching-Tool-Version-Display-Name";
    public static final String PORTAL_IMPL_JAR = "portal-impl.jar";
    public static final String PORTAL_KERNEL_JAR = "portal-kernel.jar";
    public static final String PORTAL_TOOLS_JAR = "com.liferay.portal.tools.db.upgrade.client.jar";

    public static final String PROPERTY_FILE_EXTENSION = ".properties";
    public static final String REMOVE_PREFIX = "~remove#";

    /**
     * Thirteen names, including "-v", which has the form of a command-line flag rather than a
     * folder name.
     */
    public static final String[] RESTRICTED_STORE_FOLDER_NAMES = new String[] { "_base", "_current", "default", "info", "add", "update", "rm", "-v", "full", "collisions", "files", "fixed-issues", "source" };

    /**
     * The state values are not in numeric order here; they cover 0 through 7 plus 9 and 10, with 8
     * unused in this class, so a new state needs a number not already taken.
     */
    public static final int STATE_DISCARDED = 2;
    public static final int STATE_FILTERED = 5;
    public static final int STATE_INSTALLABLE = 0;
    public static final int STATE_MISSING_PLUGIN = 4;
    public static final int STATE_MISSING_REQUIREMENTS = 3;
    public static final int STATE_MISSING_TUNNEL_WEB = 7;
    public static final int STATE_NO_SRC = 10;
    public static final int STATE_OUTDATED = 6;
    public static final int STATE_OVERRIDDEN = 9;
    public static final int STATE_WRONG_VERSION = 1;

    public static final String TOOLS_FOLDER = "tools";
    public static final String WAR_PATH_FOLDER = "WAR_PATH";

    public static final String ZULU_ABBREV_DELIMITER = "Z ";

    /**
     * Each listed state has its own case. For example, getStateShortName(3) matches
     * STATE_MISSING_REQUIREMENTS and yields "x", while getStateShortName(8) matches no case and
     * falls through to "?".
     */
    public static String getStateShortName(int state) {
        switch (state) {
            case STATE_INSTALLABLE:
                return "I";
            case STATE_WRONG_VERSION:
                return "!";
            case STATE_DISCARDED:
                return "D";
            case STATE_MISSING_REQUIREMENTS:
                return "x";
            // Returns the same "x" as STATE_MISSING_REQUIREMENTS, so the symbol alone cannot tell
            // these two states apart.
            case STATE_FILTERED:
                return "x";
            case STATE_MISSING_PLUGIN:
                return "p";
            case STATE_OUTDATED:
                return "-";
            case STATE_NO_SRC:
                return "s";
            case STATE_OVERRIDDEN:
                return "o";
            case STATE_MISSING_TUNNEL_WEB:
                return "t";
        }
        return "?";
    }
}
