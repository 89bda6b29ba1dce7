/*
 * Holds one added file from hotfix.json: its path, and the checksum string that Patch.verify
 * matches against hex digests of zip entries.
 */
package com.liferay.tools.patching.patch.dto;

import org.json.JSONObject;

public class HotfixFile {

	/**
	 * Throws a JSONException if "path" or "checksum" is missing or not a string.
	 */
	public static HotfixFile fromJSONObject(JSONObject jsonObject) {
		String path = jsonObject.getString("path");
		String checksum = jsonObject.getString("checksum");

		return new HotfixFile(path, checksum);
	}

	public HotfixFile(String path, String checksum) {
		_path = path;
		_checksum = checksum;
	}

	public String getChecksum() {
		return _checksum;
	}

	public String getPath() {
		return _path;
	}

	private String _checksum;
	private String _path;

}
