/*
 * Splits a hyphenated patch name from the right into component, numeric version and product
 * version, so "hotfix-core-15-7210" yields component "hotfix-core", version 15 and product version
 * "7210".
 */
package com.liferay.tools.patching;

public class PatchName {
    private String _component;

    private String _productVersion;

    private int _version;

    /**
     * A name with fewer than two hyphens makes substring throw, and a non-numeric version part
     * makes Integer.valueOf throw NumberFormatException.
     */
    public PatchName(String patchName) {
        int sep = patchName.lastIndexOf('-');

        String productVersion = patchName.substring(sep + 1);

        String name = patchName.substring(0, sep);

        sep = name.lastIndexOf('-');

        String version = name.substring(sep + 1);

        name = name.substring(0, sep);

        _productVersion = productVersion;

        _version = Integer.valueOf(version);

        _component = name;
    }

    public String getComponent() {
        return _component;
    }

    public String getProductVersion() {
        return _productVersion;
    }

    public int getVersion() {
        return _version;
    }
}
