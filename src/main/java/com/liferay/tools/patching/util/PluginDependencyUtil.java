/*
 * Reads and writes the list of plugin dependencies that is kept as XML in a product backup file,
 * and fingerprints the servlet filter descriptors of the portal WAR. load resolves the backup
 * path, loadFile parses it with XMLUtil, and loadPluginDependencies turns each plugin-dependency
 * child of a single plugin-dependencies element into a PluginDependency; toXml writes the same
 * shape back out. Two maps from getServletFiltersHashMap can be compared file by file with
 * isFilterHashMapUnchanged.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.exceptions.PatchFormatException;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginDependencyUtil {

	/**
	 * Hashes each descriptor under the WAR path with MD5, keyed by its bare file name, such as
	 * liferay-web.xml. A missing or unreadable file is hashed as empty content, so it still gets
	 * an entry, and a later appearance of that file shows up as a changed hash.
	 */
	public static Map<String, String> getServletFiltersHashMap(BinaryProduct product) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		Map<String, String> filtersHashMap = new HashMap<String, String>();
		for(String path : _servletFilterPaths) {
			TFile file = new TFile(Configuration.getWarPath() + path);
			String content = "";
			try {
				if(file.exists()) {
					content = FileUtil.read(file);
				}
			} catch (IOException ioe) {
				_log.debug("Cannot open " + file.getName(), ioe);
			}
			filtersHashMap.put(file.getName(), StringUtil.getHash(content, "MD5"));
		}

		return filtersHashMap;
	} // getServletFiltersHashMap

	/**
	 * Only the keys of firstHashes are checked, and each must also be in secondHashes; two maps
	 * built by getServletFiltersHashMap always share the same keys.
	 */
	public static boolean isFilterHashMapUnchanged(Map<String, String> firstHashes, Map<String, String> secondHashes) {
		for(Map.Entry<String, String> entry : firstHashes.entrySet()) {
			String filter = entry.getKey();
			String hash = entry.getValue();
			if(!secondHashes.get(filter).equals(hash)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The file sits in the product's backup area under a deps name; if it is absent, loadFile
	 * returns an empty array.
	 */
	public static PluginDependency[] load(Product product) throws Exception {
		TFile file = new PTFile(product.getBackupFilename("deps", "plugin_dependencies.xml")).getFile();
		return loadFile(file);
	} // load

	public static PluginDependency[] loadFile(TFile file) throws Exception {
		// A missing file means no dependencies rather than an error.
		if (!file.exists()) {
			return new PluginDependency[0];
		}
		Document doc = XMLUtil.getDocument(new TFileInputStream(file));
		return loadPluginDependencies(doc);
	}

	public static PluginDependency[] loadPluginDependencies(Document doc) throws PatchFormatException {
		NodeList pluginDependenciesNodes = doc.getElementsByTagName("plugin-dependencies");
		// Anything other than exactly one plugin-dependencies element, or one with no children,
		// yields an empty array instead of an exception.
		if (pluginDependenciesNodes == null || pluginDependenciesNodes.getLength() != 1 || !pluginDependenciesNodes.item(0).hasChildNodes()) {
			return new PluginDependency[0];
		}

		NodeList pluginDependencyNodes = pluginDependenciesNodes.item(0).getChildNodes();

		// The HashSet drops entries that PluginDependency's equals treats as duplicates, so the
		// returned array does not keep document order.
		Set<PluginDependency> pluginDependenciesSet = new HashSet<PluginDependency>();
		for (int i = 0; i < pluginDependencyNodes.getLength(); i++) {
			Node node = pluginDependencyNodes.item(i);

			String nodeName = node.getNodeName();
			// Child nodes also include whitespace text and comments, named #text or #comment,
			// which this name check skips.
			if (nodeName != null && nodeName.equals("plugin-dependency")) {
				pluginDependenciesSet.add(new PluginDependency(node));
			}
		}
		return pluginDependenciesSet.toArray(new PluginDependency[pluginDependenciesSet.size()]);
	} // loadPluginDependencies

	public static void toXml(PluginDependency[] pluginDependencies, OutputStream os) throws ParserConfigurationException, TransformerException {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();
		// Mirrors the layout that loadPluginDependencies reads: one plugin-dependencies root with
		// one exported child per entry.
		Element rootElement = doc.createElement("plugin-dependencies");
		doc.appendChild(rootElement);

		for (PluginDependency pluginDependency : pluginDependencies) {
			rootElement.appendChild(pluginDependency.export(doc));
		}

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(os);

		// The caller owns os; this method writes to it but does not close it.
		transformer.transform(source, result);

	}

	private static Logger _log = Logger.getLogger(PluginDependencyUtil.class);
	/**
	 * The first path is a plain file in the WAR; the rest are descriptors inside portal-impl.jar,
	 * reached through TFile as if the jar were a folder.
	 */
	private static String[] _servletFilterPaths = {"/WEB-INF/liferay-web.xml",
			"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/session-filters-web.xml",
			"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/ignore-filters-web.xml",
			"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/servlet-context-include-filters-web.xml",
			"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/remoting-web.xml",
			"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/speed-filters-web.xml"};

}
