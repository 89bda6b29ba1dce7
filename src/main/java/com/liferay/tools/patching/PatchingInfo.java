/*
 * Reads the patching tool's info XML to look up downgrade warnings, help link text and the fixed
 * issues of each service pack for a product build. By default the file is
 * cache/patching-tool-info.xml under the working directory. Each query reopens and reparses the
 * file, so later edits to it are seen. getPatchingInfo lazily creates one shared instance on the
 * default path and reuses it.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.XMLUtil;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.java.truevfs.access.TFile;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatchingInfo {

	public static PatchingInfo getPatchingInfo() {
		if (_patchingInfo == null) {
			_patchingInfo = new PatchingInfo(getPatchingInfoXMLFile());
		}

		return _patchingInfo;
	}

	public static TFile getPatchingInfoXMLFile() {
		return new PTFile(
			System.getProperty("user.dir") + "/" + _CACHE_DIR_NAME + "/" +
				"patching-tool-info.xml"
		).getFile();
	}

	public PatchingInfo() {
		_xml = getPatchingInfoXMLFile();
	}

	public PatchingInfo(TFile xml) {
		_xml = xml;
	}

	/**
	 * Any failure, including a missing or unparsable file, is swallowed and yields null.
	 */
	public String[] getDowngradeWarnings() {
		try {
			FileInputStream fis = new FileInputStream(_xml);

			Document doc;

			try {
				doc = XMLUtil.getDocument(fis);
			}
			finally {
				FileUtil.closeFileInputStream(fis);
			}

			return XMLUtil.getXmlArrayElement(doc, "downgrade-warning");
		}
		catch (Exception e) {
		}

		return null;
	}

	public Map<Integer, String[]> getFixedIssuesFromSPs(Product product)
		throws Exception {

		FileInputStream fis = new FileInputStream(_xml);

		Document doc;

		try {
			doc = XMLUtil.getDocument(fis);
		}
		finally {
			FileUtil.closeFileInputStream(fis);
		}

		NodeList nodes = doc.getElementsByTagName("service-pack");

		// Keys sort in descending order, so service packs named 1, 3 and 2 come out as 3, 2, 1,
		// and a repeated name keeps its last entry.
		Map<Integer, String[]> fixedIssuesPerSPs = new TreeMap<>(
			Collections.reverseOrder());

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);

			// Only service-pack elements whose parent's version attribute equals the product build
			// number count; a non-numeric name throws NumberFormatException to the caller.
			if (product.getBuildNumber().equals(
					XMLUtil.getAttribute(node.getParentNode(), "version"))) {

				fixedIssuesPerSPs.put(
					Integer.parseInt(XMLUtil.getAttribute(node, "name")),
					XMLUtil.getChildElementData(node, "fixed-issues").split(
						","));
			}
		}

		return fixedIssuesPerSPs;
	}

	/**
	 * Returns the text of the first help-link whose id matches, or null if none matches or reading
	 * fails.
	 */
	public String getHelpLink(String id) {
		try {
			FileInputStream fis = new FileInputStream(_xml);

			Document doc = XMLUtil.getDocument(fis);

			NodeList nodes = doc.getElementsByTagName("help-link");

			FileUtil.closeFileInputStream(fis);

			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);

				if (id.equals(XMLUtil.getAttribute(node, "id"))) {
					return node.getTextContent();
				}
			}
		}
		catch (Exception e) {
		}

		return null;
	}

	private static PatchingInfo _patchingInfo;

	private static final String _CACHE_DIR_NAME = "cache";

	private TFile _xml;

}
