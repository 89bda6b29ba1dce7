/*
 * Names the property keys as shared constants: installed patches, fixed issues, the patch
 * directory, restore and separation settings, and the patching tool's version, display name and
 * minimum version. Callers use them so every key is spelled the same way.
 */
package com.liferay.tools.patching.constants;

public class PatcherPropertiesKeys {

    public static final String FIXED_ISSUES = "fixed.issues";

    public static final String INSTALLED_PATCHES = "installed.patches";
    public static final String NO_RESTORE = "no.restore";
    public static final String PATCH_DIRECTORY = "patch.directory";
    public static final String PATCHING_TOOL_MIN_VERSION = "patching.tool.min.version";
    public static final String PATCHING_TOOL_VERSION = "patching.tool.version";
    public static final String PATCHING_TOOL_VERSION_DISPLAY_NAME = "patching.tool.version.display.name";
    public static final String SEPARATED = "separated";

    public static final String SEPARATION_ID = "separation.id";

}
