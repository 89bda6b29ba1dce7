/*
 * Pairs each kind of diff with a fixed numeric code and a lowercase name, both readable through
 * getters and set only by the constructor.
 */
package com.liferay.tools.patching.constants;

public enum DiffType {
    DIFF_TYPE_SOURCE(1, "source"),
    DIFF_TYPE_FIXED_ISSUES(2,"fixed-issues"),
    DIFF_TYPE_FILES(3, "files"),
    ;

    private int _code;
    private String _name;

    public int getCode() {
        return _code;
    }

    public String getName() {
        return _name;
    }
    private DiffType(int code, String name) {
        this._code = code;
        this._name = name;
    }
}
