/*
 * Compares two directory trees and collects each difference as a ComparisonResult, reading zip,
 * lpkg, ear, war and jar archives as folders. doCompare starts _compare on the two roots. _compare
 * reports type mismatches, then sends the pair to archive, directory, manifest or plain-file
 * comparison based on the first file's type, and directory comparison recurses into _compare for
 * names found on both sides. Every finding, read failures included, is added to one shared
 * _results list that is never cleared. As a result, a second doCompare on the same instance adds
 * to the earlier results. Ignored sub-paths and manifest attributes must be set before doCompare
 * to apply.
 */
package com.liferay.tools.patching.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TConfig;
import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;
import net.java.truevfs.comp.zipdriver.JarDriver;
import net.java.truevfs.comp.zipdriver.ZipDriver;

import org.apache.log4j.Logger;

public class DirectoryComparer {
	/**
	 * _getType checks ARCHIVE before DIRECTORY, so an archive is never routed as a plain
	 * directory.
	 */
	public enum FileType {
		REGULAR, DIRECTORY, ARCHIVE, MANIFEST
	}

	/**
	 * Reads as file1, file1Status, file2, file2Status, for example "x", "size is different from",
	 * "y", ""; unused slots hold empty strings.
	 */
	public class ComparisonResult {
		public ComparisonResult(
			String file1, String file1Status, String file2,
			String file2Status) {

			_file1 = file1;
			_file2 = file2;
			_file1Status = file1Status;
			_file2Status = file2Status;
		}

		public String getFile1() {
			return _file1;
		}

		public String getFile1Status() {
			return _file1Status;
		}

		public String getFile2() {
			return _file2;
		}

		public String getFile2Status() {
			return _file2Status;
		}

		private String _file1;
		private String _file1Status;
		private String _file2;
		private String _file2Status;
	}

	public DirectoryComparer(String folder1, String folder2) {
		// Must run before the TFile roots are built so that archive extensions are recognised; it
		// changes the current TrueVFS configuration rather than one owned by this object.
		_setArchiveDetector();

		_folder1 = new TFile(folder1);
		_folder2 = new TFile(folder2);

		// These defaults are skipped by _compareManifests until setIgnoredManifestAttributes
		// replaces the list.
		setIgnoredManifestAttributes(
			Arrays.asList(
				"Bnd-LastModified", "Created-By", "Git-Descriptor",
				"Liferay-Portal-Build-Time", "Tool", "TSTAMP"));
	}

	public List<ComparisonResult> doCompare() throws IOException {
		_compare(_folder1, _folder2);

		return _results;
	}

	public void setIgnoredManifestAttributes(
		List<String> ignoredManifestAttributes) {

		this._ignoredManifestAttributes = ignoredManifestAttributes;
	}

	/**
	 * Any path whose Unix-normalised form contains one of these strings is skipped together with
	 * everything below it; for example "/.git" skips "root/.git/config".
	 */
	public void setIgnoredSubPaths(List<String> ignoredSubPaths) {
		_ignorePartialMatches = ignoredSubPaths;
	}

	private void _compare(TFile file1, TFile file2) throws IOException {
		String abs1 = file1.getAbsolutePath();

		// Exclusion is tested only on the first tree's path.
		if (_isExcluded(abs1)) {
			return;
		}

		// Mismatches are reported, but comparison still proceeds according to file1's type.
		_validateTypes(file1, file2);

		FileType type = _getType(file1);

		switch (type) {
			case ARCHIVE:
				_compareArchives(file1, file2);

				break;
			case DIRECTORY:
				_compareDirectories(file1, file2);

				break;
			case MANIFEST:
				_compareManifests(file1, file2);

				break;
			case REGULAR:
				_compareFiles(file1, file2);

				break;
			default:
				break;
		}
	}

	private void _compareArchives(TFile file1, TFile file2) throws IOException {
		// Equal length and equal MD5 skip the walk; otherwise the archive entries are compared one
		// by one as directory contents.
		if (file1.length() == file2.length()) {
			byte[] checksum1 = _getChecksum(file1);
			byte[] checksum2 = _getChecksum(file2);

			if (Arrays.equals(checksum1, checksum2)) {
				return;
			}
		}

		_compareDirectories(file1, file2);
	}

	private void _compareDirectories(TFile folder1, TFile folder2)
		throws IOException {

		String abs1 = folder1.getAbsolutePath();
		String abs2 = folder2.getAbsolutePath();

		String[] file1Files = folder1.list();
		String[] file2Files = folder2.list();

		// An unlistable folder adds one "cannot access" result and stops comparison at this level,
		// so nothing below it is compared.
		if (file1Files == null) {
			_results.add(
				new ComparisonResult(
					folder1.getCanOrAbsPath(), "cannot access", "", ""));

			return;
		}

		if (file2Files == null) {
			_results.add(
				new ComparisonResult(
					folder2.getCanOrAbsPath(), "cannot access", "", ""));

			return;
		}

		// Sorting is required for the binarySearch membership tests that follow.
		Arrays.sort(file1Files);
		Arrays.sort(file2Files);

		for (String file : file1Files) {
			if (Arrays.binarySearch(file2Files, file) < 0) {
				String fileName = abs1 + "/" + file;

				TFile path = new TFile(fileName);

				// Missing names that are excluded or are empty directory trees are not reported.
				if (!_isExcluded(fileName) &&
					!FileUtil.isEmptyDirectoryTree(path)) {

					_results.add(
						new ComparisonResult(
							path.getCanOrAbsPath(), "is missing from",
							folder2.getCanOrAbsPath(), ""));
				}
			}
		}

		for (String file : file2Files) {
			if (Arrays.binarySearch(file1Files, file) < 0) {
				String fileName = abs2 + "/" + file;

				TFile path = new TFile(fileName);

				if (!_isExcluded(fileName) &&
					!FileUtil.isEmptyDirectoryTree(path)) {

					_results.add(
						new ComparisonResult(
							path.getCanOrAbsPath(), "is missing from",
							folder1.getCanOrAbsPath(), ""));
				}
			}
		}

		// Only names present on both sides recurse; the exists checks skip names already reported
		// as missing.
		for (String fileName : file1Files) {
			TFile tFile1 = new TFile(abs1 + "/" + fileName);
			TFile tFile2 = new TFile(abs2 + "/" + fileName);

			if (tFile1.exists() && tFile2.exists()) {
				_compare(tFile1, tFile2);
			}
		}
	}

	private void _compareFiles(TFile file1, TFile file2) {
		if (!file1.exists() || !file2.exists()) {
			return;
		}

		// A size mismatch is reported without hashing, so each pair gets at most one result here.
		if (file1.length() != file2.length()) {
			_results.add(new ComparisonResult(
				file1.getCanOrAbsPath(), "size is different from",
				file2.getCanOrAbsPath(), ""));

			return;
		}

		byte[] checksum1 = _getChecksum(file1);
		byte[] checksum2 = _getChecksum(file2);

		if (!Arrays.equals(checksum1, checksum2)) {
			_results.add(new ComparisonResult(
				file1.getCanOrAbsPath(), "checksum is different from",
				file2.getCanOrAbsPath(), ""));
		}
	}

	private void _compareManifests(TFile file1, TFile file2) {
		try {
			Map<String, String> manifest1 = FileUtil.getManifestMap(file1);
			Map<String, String> manifest2 = FileUtil.getManifestMap(file2);

			// The union of keys covers attributes present on only one side; the absent value then
			// appears as "null", as in "X:null".
			Collection<String> manifestAttributeKeys = new HashSet<>();

			Set<String> keySet1 = manifest1.keySet();

			manifestAttributeKeys.addAll(keySet1);

			Set<String> keySet2 = manifest2.keySet();

			manifestAttributeKeys.addAll(keySet2);

			for (String key : manifestAttributeKeys) {
				if (_ignoredManifestAttributes.contains(key)) {
					continue;
				}

				String value1 = manifest1.get(key);
				String value2 = manifest2.get(key);

				if (Objects.equals(value1, value2)) {
					continue;
				}

				_results.add(
					new ComparisonResult(
						file1.getAbsolutePath(),
						"manifest attribute \"" + key + ":" + value1 +
							"\" is different from",
						file2.getAbsolutePath(),
						"\"" + key + ":" + value2 + "\""));
			}
		}
		catch (Exception e) {
			_results.add(
				new ComparisonResult(
					file1.getCanOrAbsPath(), "failed to read manifest files",
					file2.getCanOrAbsPath(), ""));

			_log.debug(e, e);
		}
	}

	private byte[] _getChecksum(TFile file) {
		try {
			// Hashes the archive's raw bytes instead of opening it as a virtual directory.
			TFile nonArchiveFile = file.toNonArchiveFile();

			MessageDigest md = MessageDigest.getInstance("MD5");

			try (InputStream is = new TFileInputStream(nonArchiveFile);
				DigestInputStream dis = new DigestInputStream(is, md)) {

				byte[] buf = new byte[1024];

				// Reading to the end of the stream feeds every byte into the digest; the buffer
				// contents are discarded.
				while (dis.read(buf) > 0)
					;

				return md.digest();
			}
		}
		catch (Exception e) {
			// On failure a result is recorded and null is returned to the caller's Arrays.equals
			// test.
			_results.add(
				new ComparisonResult(
					file.getCanOrAbsPath(), "failed to get checksum", "",
					""));

			_log.debug(e, e);
		}

		return null;
	}

	private FileType _getType(TFile file) {
		// An archive named MANIFEST.MF is treated as an archive because that check runs first.
		if (file.isArchive()) {
			return FileType.ARCHIVE;
		}
		else if (file.isDirectory()) {
			return FileType.DIRECTORY;
		}
		else if (file.getName().equals("MANIFEST.MF")) {
			return FileType.MANIFEST;
		}

		return FileType.REGULAR;
	}

	private boolean _isExcluded(String path) {
		path = StringUtil.pathNormalizeToUnix(path);

		for (String exclude : _ignorePartialMatches) {
			if (path.contains(exclude)) {
				return true;
			}
		}

		return false;
	}

	private void _setArchiveDetector() {
		// With TArchiveDetector.NULL as the base, only the listed extensions count as archives:
		// zip and lpkg use ZipDriver, and ear, war and jar use JarDriver.
		TConfig.current().setArchiveDetector(
			new TArchiveDetector(
				TArchiveDetector.NULL,
				new Object[][] {
					{"zip|lpkg", new ZipDriver()},
					{"ear|war|jar", new JarDriver()}}));
	}

	private void _validateTypes(TFile file1, TFile file2) {
		// Each disagreement names the archive side first, whichever tree it comes from.
		if (file1.isArchive() != file2.isArchive()) {
			if (file1.isArchive()) {
				_results.add(
					new ComparisonResult(
						file1.getCanOrAbsPath(), "is archive",
						file2.getCanOrAbsPath(), "is not"));
			}
			else {
				_results.add(
					new ComparisonResult(
						file2.getCanOrAbsPath(), "is archive",
						file1.getCanOrAbsPath(), "is not"));
			}
		}

		// Each disagreement names the directory side first, whichever tree it comes from.
		if (file1.isDirectory() != file2.isDirectory()) {
			if (file1.isDirectory()) {
				_results.add(
					new ComparisonResult(
						file1.getCanOrAbsPath(), "is directory",
						file2.getCanOrAbsPath(), "is not"));
			}
			else {
				_results.add(
					new ComparisonResult(
						file2.getCanOrAbsPath(), "is directory",
						file1.getCanOrAbsPath(), "is not"));
			}
		}
	}

	private static Logger _log = Logger.getLogger(DirectoryComparer.class);

	private List<ComparisonResult> _results = new ArrayList<>();
	private TFile _folder1;
	private TFile _folder2;
	private List<String> _ignoredManifestAttributes = new ArrayList<>();
	private List<String> _ignorePartialMatches = new ArrayList<>();

}
