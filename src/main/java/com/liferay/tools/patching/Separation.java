/*
 * Models a separation artifact. The constructor parses an XML file for patch-list, date, name and
 * official, and wraps any failure in SeparationException. The parsed name locates the patching
 * folder through SeparationUtil, and the patch files and backup files are listed from that folder.
 * verifySeparationArtifact compares the comma-separated patch list with the patches the current
 * product reports as installed.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.exceptions.ProductConsistencyException;
import com.liferay.tools.patching.exceptions.SeparationException;
import com.liferay.tools.patching.kernel.StringBundler;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.SeparationUtil;
import com.liferay.tools.patching.util.XMLUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.w3c.dom.Document;

public class Separation {

	public Separation(String fileName) throws SeparationException {
		_fileName = fileName;

		try {
			_parseFile();
		}
		catch (Exception e) {
			throw new SeparationException(e);
		}
	}

	public Separation(TFile file) throws SeparationException {
		this(file.getCanOrAbsPath());
	}

	/**
	 * Lists the backup subfolder of the patching folder and leaves out entries whose path ends in
	 * MD5.
	 */
	public Collection<TFile> getBackupFiles() {
		TFile patchingFilesBackup = new PTFile(
			getPatchingFile().getCanOrAbsPath() + "/backup").getFile();

		return Arrays.asList(
				patchingFilesBackup.listFiles()
			).stream(
			).filter(
				f -> !f.getCanOrAbsPath().endsWith("MD5")
			).collect(
				Collectors.toList()
			);
	}

	public String getDate() {
		return _date;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Patch files are the patching folder's entries, minus those ending in MD5, the backup folder
	 * and fixpack_documentation.xml.
	 */
	public Collection<TFile> getPatchFiles() {
		return Arrays.asList(
				getPatchingFile().listFiles()
			).stream(
			).filter(
				f -> {
					String path = f.getCanOrAbsPath();

					if (path.endsWith("MD5") || path.endsWith("backup") ||
						path.endsWith("fixpack_documentation.xml")) {

						return false;
					}

					return true;
				}
			).collect(
				Collectors.toList()
			);
	}

	/**
	 * The path is rebuilt from the parsed name on each call rather than stored.
	 */
	public TFile getPatchingFile() {
		String patchingFilePath = SeparationUtil.constructPatchingFilePath(
			getName());

		return new PTFile(patchingFilePath).getFile();
	}

	public String getPatchList() {
		return _patchList;
	}

	public boolean isOfficial() {
		return _official;
	}

	public void verifySeparationArtifact() throws Exception {
		String patchList = getPatchList();

		Product product = ProductUtil.getProduct();

		List<String> installedPatches = Arrays.asList(
			product.getInstalledPatches());

		List<String> separatedPatches = Arrays.asList(patchList.split(","));

		// Both lists are sorted, so the check ignores order. Installed [b, a] and a patch-list of
		// "a,b" match, but the entries must be identical strings, so "a, b" with a space would not
		// match.
		Collections.sort(installedPatches);

		Collections.sort(separatedPatches);

		if (!installedPatches.equals(separatedPatches)) {
			// Capacity 8 matches the eight appends below.
			StringBundler sb = new StringBundler(8);

			sb.append("Inconsistent patch level between the product and the ");
			sb.append("separation artifact. ");
			sb.append("\n");
			sb.append("Product has the following patches installed: ");
			sb.append(String.join(", ", installedPatches));
			sb.append("\n");
			sb.append("Separation contains: ");
			sb.append(String.join(", ", separatedPatches));

			throw new ProductConsistencyException(sb.toString());
		}
	}

	private void _parseFile() throws Exception {
		TFileInputStream fis = new TFileInputStream(_fileName);

		Document doc;

		try {
			doc = XMLUtil.getDocument(fis);
		}
		finally {
			FileUtil.closeFileInputStream(fis);
		}

		// The input stream is already closed here; only the parsed Document is read from now on.
		_patchList = XMLUtil.getElement(doc, "patch-list");
		_date = XMLUtil.getElement(doc, "date");
		_name = XMLUtil.getElement(doc, "name");
		// official is true only for the exact text true; any other text, including TRUE, gives
		// false.
		_official = Boolean.TRUE.toString().equals(
			XMLUtil.getElement(doc, "official"));
	}

	public static final String _SEPARATION_MSG_PREFIX =
		"This installation does not include data for patching. ";

	/**
	 * The suffix starts mid-sentence, so text is expected between the prefix and the suffix when
	 * they are combined.
	 */
	public static final String _SEPARATION_MSG_SUFFIX =
		"the \"patches\" folder and run patching-tool setup.";

	private String _date;
	private final String _fileName;
	private String _name;
	private boolean _official;
	private String _patchList;

}
