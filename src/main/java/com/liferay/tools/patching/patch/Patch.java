/*
 * Loads a hotfix zip and checks it against its own metadata. The constructor opens the zip, checks
 * the RSA signature over the raw hotfix.json bytes against hotfix.sign, and only then parses the
 * JSON into added files, removed paths, fixed issues, id, product version and required tool
 * version. verify() is a separate, later step: it hashes every file entry except the two metadata
 * entries and requires the result to match the metadata's added list exactly. Status and status
 * message are plain mutable fields that callers set after construction.
 */
package com.liferay.tools.patching.patch;

import com.liferay.tools.patching.exceptions.InvalidPatchSignatureException;
import com.liferay.tools.patching.exceptions.PatchFileStructureException;
import com.liferay.tools.patching.patch.dto.HotfixFile;
import com.liferay.tools.patching.patch.dto.PatchingToolVersion;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.RsaSignatureVerifier;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class Patch {

	/**
	 * Parsing runs eagerly, so a missing entry, a bad signature, malformed JSON or an outdated
	 * tool all fail here, each surfacing as PatchFileStructureException.
	 */
	public Patch(File file) throws Exception {
		_file = file;
		_parseMetadata();
	}

	public List<HotfixFile> getAddedFiles() {
		return _addedFiles;
	}

	public File getFile(String path) {
		Path filePath = Paths.get(_file.getAbsolutePath(), path);
		return filePath.toFile();
	}

	public String[] getFixedIssues() {
		return _fixedIssues;
	}

	public int getId() {
		return _id;
	}

	/**
	 * Counts entries as listed in the metadata, so a path listed twice counts twice.
	 */
	public int getNumberOfChangedFiles() {
		return _addedFiles.size() + _removedFiles.size();
	}

	public int getPatchingToolVersion() {
		return _patchingToolVersion;
	}

	public String getProductVersion() {
		return _productVersion;
	}

	public List<Path> getRemovedFiles() {
		return _removedFiles;
	}

	public int getStatus() {
		return _status;
	}

	public String getStatusMessage() {
		return _statusMessage;
	}

	public void setStatus(int status) {
		_status = status;
	}

	public void setStatusMessage(String statusMessage) {
		_statusMessage = statusMessage;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// For example, an id of 1234 gives "hotfix-1234".
		sb.append("hotfix-");
		sb.append(_id);

		return sb.toString();
	}

	/**
	 * Must run after construction, because it compares the zip against _addedFiles, which the
	 * constructor fills from hotfix.json.
	 */
	@SneakyThrows
	public void verify() {

		// Both maps are keyed by checksum so they can be compared directly

		Map<String, String> expectedFiles = new HashMap<>();

		for (HotfixFile file : _addedFiles) {

			expectedFiles.put(file.getChecksum(), file.getPath());
		}

		ZipFile zipFile;

		try {
			zipFile = new ZipFile(_file);
		}
		catch (IOException ioe) {
			throw new InvalidPatchSignatureException(ioe);
		}

		Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
		Map<String, String> actualFiles = new HashMap<>();

		try {
			while (zipEntries.hasMoreElements()) {
				ZipEntry zipEntry = zipEntries.nextElement();

				// Directories carry no content, and the two metadata entries are not listed as
				// added files, so counting any of them would make the maps differ.
				if (!zipEntry.isDirectory() && !Arrays.asList(
						_EXCLUDED_ZIP_CONTENT
					).contains(
						zipEntry.getName()
					)) {

					byte[] checksum = FileUtil.getChecksum(
						zipFile.getInputStream(zipEntry));

					// BigInteger(1, ...) reads the digest as unsigned, and %064x left-pads it to
					// 64 lowercase hex digits, so leading zero bytes survive. Removing the first
					// "binaries/" turns "binaries/WAR_PATH/a.jar" into "WAR_PATH/a.jar", the form
					// the metadata uses.
					actualFiles.put(
						String.format("%064x", new BigInteger(1, checksum)),
						zipEntry.getName().replaceFirst("binaries/", ""));
				}
			}
		}
		catch (Exception e) {
			throw new InvalidPatchSignatureException(e);
		}
		finally {
			// Runs on success and on failure, so the zip handle is released even when hashing
			// throws.
			FileUtil.closeQuietly(zipFile);
		}

		// Map equality needs the same checksum set with the same path under each checksum, so an
		// extra, missing, renamed or altered file fails.
		if (!actualFiles.equals(expectedFiles)) {
			throw new InvalidPatchSignatureException(
				"Verification failed for hotfix zip; added files list does " +
					"not reflect actual files within the zip, or the hash " +
						"values are incorrect.");
		}
	}

	/**
	 * Each element must be an object with string "path" and "checksum" keys; otherwise the JSON
	 * library throws, and _parseMetadata wraps the error.
	 */
	private List<HotfixFile> _getAddedFiles(JSONArray addedFilesArray) {
		List<HotfixFile> addedFiles = new ArrayList<>();

		for (int i = 0; i < addedFilesArray.length(); i++) {
			JSONObject addedFile = addedFilesArray.getJSONObject(i);

			addedFiles.add(HotfixFile.fromJSONObject(addedFile));
		}

		return addedFiles;
	}

	private int _getPatchingToolVersion(JSONObject jsonObject) {
		PatchingToolVersion patchingToolVersion =
			PatchingToolVersion.fromJSONObject(jsonObject);

		return patchingToolVersion.getVersion();
	}

	private List<Path> _getRemovedFiles(JSONArray removedFilesArray) {
		List<Path> removedFiles = new ArrayList<>();

		for (int i = 0; i < removedFilesArray.length(); i++) {
			JSONObject removedFile = removedFilesArray.getJSONObject(i);

			// Removed entries keep only a path, since there is no content left to checksum.
			removedFiles.add(Paths.get(removedFile.getString("path")));
		}

		return removedFiles;
	}

	@SneakyThrows
	private void _parseMetadata() {
		try (ZipFile zipFile = new ZipFile(_file)) {
			Optional<ZipEntry> hotfixJson = Optional.ofNullable(
				zipFile.getEntry("hotfix.json"));

			Optional<ZipEntry> hotfixSign = Optional.ofNullable(
				zipFile.getEntry("hotfix.sign"));

			// Both entries are required, because the signature check below needs the metadata and
			// its signature together.
			if (!hotfixJson.isPresent() || !hotfixSign.isPresent()) {
				throw new PatchFileStructureException(
					"Could not find hotfix.json or hotfix.sign");
			}

			byte[] hotfixJsonFile = FileUtil.readIntoByteArray(
				zipFile, hotfixJson.get());

			byte[] hotfixSignature = FileUtil.readIntoByteArray(
				zipFile, hotfixSign.get());

			// The signature is checked before any JSON parsing, so no field is filled from
			// metadata that fails verification.
			_verifyHotfixMetadataSign(hotfixJsonFile, hotfixSignature);

			JSONObject jsonObject = new JSONObject(
				FileUtil.read(zipFile.getInputStream(hotfixJson.get())));

			// Besides parsing, this compares the version against the running tool and throws if
			// the tool is older.
			_patchingToolVersion = _getPatchingToolVersion(jsonObject);

			_addedFiles = _getAddedFiles(jsonObject.getJSONArray("added"));

			_removedFiles = _getRemovedFiles(
				jsonObject.getJSONArray("removed"));

			JSONArray fixedIssuesJSONArray = jsonObject.getJSONArray(
				"fixed-issues");

			// Keeps the JSON order of the issues, and an empty array gives an empty array here.
			_fixedIssues = new String[fixedIssuesJSONArray.length()];

			for (int i = 0; i < fixedIssuesJSONArray.length(); i++) {
				_fixedIssues[i] = fixedIssuesJSONArray.getString(i);
			}

			JSONObject patchJSONObject = jsonObject.getJSONObject("patch");

			JSONObject requirementsJSONObject = jsonObject.getJSONObject(
				"requirement");

			// The id comes from the "patch" object, while the product version and tool version
			// both come from "requirement".
			_id = patchJSONObject.getInt("id");

			_productVersion = requirementsJSONObject.getString(
				"product-version");

		}
		catch (Exception e) {
			// Every failure, including InvalidPatchSignatureException, is rethrown under this one
			// type, with the cause's text in the message.
			throw new PatchFileStructureException(
				"Problem occurred during the parsing of the hotfix: " + e);
		}
	}

	private void _verifyHotfixMetadataSign(byte[] metadata, byte[] sign)
		throws InvalidPatchSignatureException {
		try {
			RsaSignatureVerifier.verifySignature(metadata, sign);
		}
		catch (Exception e) {
			throw new InvalidPatchSignatureException(e);
		}
	}

	private static final String[] _EXCLUDED_ZIP_CONTENT = new String[]{
		"hotfix.json", "hotfix.sign"
	};

	private List<HotfixFile> _addedFiles;
	private final File _file;
	private String[] _fixedIssues;
	private int _id;
	private int _patchingToolVersion;
	private String _productVersion;
	private List<Path> _removedFiles;
	/**
	 * The status is 0 and the message is null until a caller sets them, since parsing never
	 * touches either.
	 */
	private int _status;
	private String _statusMessage;

}
