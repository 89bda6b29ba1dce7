/*
 * Reads the required tool version from hotfix metadata and checks it against the running tool. The
 * value must be a four-digit integer, which is split into major, minor and two-digit patch parts.
 * Construction fails unless the local version, read from build.properties or the manifest, is at
 * least the required one. For example, 2015 reads as 2.0.15, and a tool at 2014 is then rejected.
 */
package com.liferay.tools.patching.patch.dto;

import com.liferay.tools.patching.exceptions.PatchingToolVersionException;
import com.liferay.tools.patching.util.PatchUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchingToolVersion {

	@SneakyThrows
	public static PatchingToolVersion fromJSONObject(JSONObject jsonObject) {
		int patchingToolVersion;

		try {
			JSONObject requirementsJSONObject = jsonObject.getJSONObject(
				"requirement");

			patchingToolVersion = requirementsJSONObject.getInt(
				"patching-tool-version");
		}
		catch (JSONException je) {
			throw new PatchingToolVersionException(
				"patching-tool-version is not present within hotfix.json: " +
					je);
		}

		return new PatchingToolVersion(patchingToolVersion);
	}

	public PatchingToolVersion(int version)
		throws IOException, PatchingToolVersionException {

		Pattern pattern = Pattern.compile(PATCHING_TOOL_VERSION_PATTERN);

		// The int is matched as decimal text, so 999, 10000 and any negative value have no
		// four-digit match and are rejected.
		Matcher matcher = pattern.matcher(String.valueOf(version));

		if (!matcher.find()) {
			throw new PatchingToolVersionException(
				"patching-tool-version format is not supported");
		}

		try {
			_version = Integer.parseInt(matcher.group(0));
			_major = Integer.parseInt(matcher.group(1));
			_minor = Integer.parseInt(matcher.group(2));
			// Group 0 is the whole number and groups 1 to 3 are its parts; for 1004 this gives
			// major 1, minor 0, patch 4.
			_patch = Integer.parseInt(matcher.group(3));
		}
		catch (NumberFormatException nfe) {
			throw new PatchingToolVersionException(nfe);
		}

		// Checked last, so the message can show the parsed version, such as "1.0.04".
		if (_isVersionOutdated()) {
			throw new PatchingToolVersionException(
				"Please update Patching Tool to version " + getVersionString() +
					" or higher in order to use this patch.");
		}
	}

	public int getVersion() {
		return _version;
	}

	public String getVersionString() {
		return _major + "." + _minor + "." + String.format("%02d", _patch);
	}

	private boolean _isVersionOutdated()
		throws IOException {

		String patchingToolVersionString;

		// Resolved against the working directory, so build.properties takes precedence over the
		// manifest only when run from where it sits.
		if (Files.exists(Paths.get("build.properties"))) {
			Properties properties = new Properties();

			try (FileInputStream inputStream = new FileInputStream(
					"build.properties")) {

				properties.load(inputStream);
			}

			patchingToolVersionString = properties.getProperty(
				"patching.tool.version");
		}
		else {
			patchingToolVersionString = String.valueOf(
				PatchUtil.getPatchingToolVersionManifestAttribute());
		}

		// A missing patching.tool.version property gives null here, and Integer.valueOf then
		// throws NumberFormatException.
		int patchingToolVersion = Integer.valueOf(patchingToolVersionString);

		// Both values are four fixed-width digits, so plain integer order matches version order.
		// An equal version passes.
		if (patchingToolVersion < _version) {
			return true;
		}

		return false;
	}

	public static final String PATCHING_TOOL_VERSION_PATTERN =
		"^(\\d)(\\d)(\\d\\d)$";

	private int _major;
	private int _minor;
	private int _patch;
	private int _version;

}
