package com.liferay.tools.patching;

import com.liferay.tools.patching.config.ConfigException;
import com.liferay.tools.patching.config.ConfigReader;
import com.liferay.tools.patching.install.Installer;
import com.liferay.tools.patching.install.PatchManager;
import com.liferay.tools.patching.install.PluginDependency;
import com.liferay.tools.patching.install.PluginPackage;
import com.liferay.tools.patching.install.SourceInstaller;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utilities for the patching tool's plugin modifications installer.
 */
public class PluginUtils {
	
	private String name;
	private Patch pluginPackage;
	private PluginPackage plugin;
	
	/**
	 * _totalPlugins is accepted but not stored.
	 */
	public PluginUtils(String _name, Patch _pluginPackage, PluginPackage _plugin, int _totalPlugins) {
		name = _name;
		pluginPackage = _pluginPackage;
		plugin = _plugin;
	}
	
	public final String getName() { return name; }
	public final Patch getPluginPackage() { return pluginPackage; }
	public final PluginPackage getPlugin() { return plugin; }

	/**
	 * Reads the dependencies of all installed plugins from the backup folder.
	 * @param _env portal environment
	 * @return array of plugin dependencies
	 * @throws ParserConfigurationException on error
	 * @throws SAXException on error
	 * @throws IOException on error
	 */
	public static PluginDependency[] loadDependencies(Installer _env)
			throws ParserConfigurationException, SAXException, IOException {
		File depFile = new File(_env.getBackupFile("deps", "plugin_dependencies.xml"));
		// A missing dependency file yields an empty array rather than an error.
		if (!depFile.exists()) return new PluginDependency[0];
		try (FileInputStream fileInputStream = new FileInputStream(depFile)) {
			return parseDependencies(parseXml(fileInputStream));
		}
	}
	
	/**
	 * Loads a collection of plugin dependencies from an XML descriptor.
	 * @param _doc the XML descriputor
	 * @return an array of plugin dependencies
	 */
	public static PluginDependency[] parseDependencies(Document _doc) {
		NodeList rootNodes = _doc.getElementsByTagName("plugin-dependencies");
		// Dependencies are read only when exactly one plugin-dependencies root exists and it has
		// children; otherwise the result is empty.
		if (rootNodes != null && rootNodes.getLength() == 1 && rootNodes.item(0).hasChildNodes()) {
			NodeList plugins = rootNodes.item(0).getChildNodes();
			// Collecting into a set drops entries that PluginDependency treats as equal, and the
			// array order follows the set, not the file.
			Set<PluginDependency> depset = new HashSet<>();
			
			for (int i = 0; i < plugins.getLength(); i++) {
				Node dNode = plugins.item(i);
				String nodeName = dNode.getNodeName();
			
				if (nodeName != null && nodeName.equals("plugin-dependency")) {
					depset.add(new PluginDependency(dNode));
				}
			}
			
			return depset.toArray(new PluginDependency[depset.size()]);
		} else {
			return new PluginDependency[0];
		}
	}
	
	/**
	 * Creates an xml descriptor of a collection of dependencies.
	 * @param _data the dependencies 
	 * @param _out xml output stream
	 */
	public static void writeDependencies(PluginDependency[] _data, OutputStream _out)
			throws ParserConfigurationException, TransformerException {
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element root = doc.createElement("plugin-dependencies");
		doc.appendChild(root);
		for (PluginDependency x : _data) {
			root.appendChild(x.toElement(doc));
		}
	
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
	
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(_out);

		transformer.transform(source, result);
	}
	
	/**
	 * Finds a plugin by name from a collection of plugins.
	 * @param _name module/plugin identifier
	 * @param _plugins the collection previously generated from a source patch or by the portal environment
	 * @return plugin package corresponding to given name
	 */
	public static PluginPackage findPlugin(String _name, PluginPackage[] _plugins) {
		// A null or empty name never matches, even if a plugin has an empty module id.
		if (isBlank(_name)) return null;

		for (PluginPackage pp : _plugins) {
			if (_name.equals(pp.getModuleId())) {
				return pp;
			}
		}
		
		return null;
	}
	
	/**
	 * Finds the plugin package corresponding to a given collection if any.
	 * @param _patch the patch
	 * @param _plugins the collection previously generated from a source patch or by the portal environment
	 * @return plugin corresponding to plugin patch, or null
	 */
	public static PluginPackage findPluginFor(Patch _patch, PluginPackage[] _plugins) {
		if (_patch.getPluginNames() == null) return null;
		
		PluginPackage pp;
		// Plugin names are tried in order, and the first name that matches wins.
		for (String name : _patch.getPluginNames()) {
			pp = findPlugin(name, _plugins);
			if (pp != null) {
				return pp;
			}
		}
		return null;
	}
	
	/**
	 * Translates the first matching "ext" directory in a path
	 * to the appropriate destination of the exploded areas.
	 * e.g.: WEB-INF/ext-impl/ext-impl.jar -> WAR_PATH/WEB-INF/lib/portal-impl.jar
	 * @param _path the path to translate
	 * @return the corrected path
	 */
	public static String translatePath(String _path) {
		String[] src = {
			"WEB-INF/ext-impl/ext-impl.jar",
			"WEB-INF/ext-service/ext-service.jar",
			"WEB-INF/ext-util-bridges/ext-util-bridges.jar",
			"WEB-INF/ext-util-java/ext-util-java.jar",
			"WEB-INF/ext-util-taglib/ext-util-taglib.jar",
			"WEB-INF/ext-web/docroot"
		};
		String[] trg = {
				"WAR_PATH/WEB-INF/lib/portal-impl.jar",
				"GLOBAL_LIB_PATH/portal-service.jar",
				"WAR_PATH/WEB-INF/lib/util-bridges.jar",
				"WAR_PATH/WEB-INF/lib/util-java.jar",
				"WAR_PATH/WEB-INF/lib/util-taglib.jar",
				"WAR_PATH"
		};
		for (int i = 0; i < src.length; i++) {
			// Only the first matching source is replaced, although every occurrence of it is. For
			// example, "x/WEB-INF/ext-web/docroot/a.jsp" becomes "x/WAR_PATH/a.jsp".
			if (_path.contains(src[i])) return replaceAll(_path, src[i], trg[i]);
		}
		return _path;
	}
	
	private static Installer environment;
	
	/**
	 * @return the environment to which the patches will be applied.
	 * @throws ConfigException on error
	 * @throws FileNotFoundException on error
	 */
	public static Installer getEnvironment() throws ConfigException, FileNotFoundException {
		// The environment is created once per JVM from the patching.mode setting and then cached.
		// Call resetEnvironment to force the mode to be read again.
		if (environment != null) return environment;

		String mode = ConfigReader.getValue("patching.mode");
		if ("binary".equals(mode)) {
			environment = new PatchManager();
			((PatchManager) environment).setJdkVersion(ConfigReader.getValue("jdk.version"));
		} else if ("source".equals(mode)) {
			environment = new SourceInstaller();
		} else {
			// A missing mode also ends up here, and the message then starts with "null".
			throw new ConfigException(
					mode + " patching.mode is not valid. Please use binary or source.");
		}
		
		return environment;
	}
	
	/**
	 * Unsets the environment for this JVM.
	 */
	public static void resetEnvironment() {
		environment = null;
	}
	
	/**
	 * Extracts all of the values from a property
	 * that are separated by commas.
	 * @param _prop the loaded properties
	 * @param _name name of the property
	 * @return array of values
	 */
	public static String[] getPropertyValues(Properties _prop, String _name) {
		if (_prop == null) return new String[0];
		String data = _prop.getProperty(_name, "");
		// The empty check runs before trimming, so a value of only spaces gives one empty element.
		// For example, "a, b ," gives {"a", "b"}, because split drops trailing empty strings.
		if (data.equals("")) return new String[0];
		data = data.trim();
		String[] ar = data.split(",");
		for (int i = 0; i < ar.length; i++)
			ar[i] = ar[i].trim();
		return ar;
	}
	
	/**
	 * Looks for a specific plugin's package, given the environment.
	 * @param _patches the patches from the source
	 * @param _env the environment to which you want to apply a plugin's modifications
	 * @return the matching plugin patch
	 */
	public static Patch findPluginPackage(Patch[] _patches, Installer _env) {
		for (Patch pkg : _patches) {
			if (pkg.isPluginPatch() && _env.getName().equals(pkg.getPluginName())) {
				return pkg;
			}
		}
		return null;
	}
	
	public static String ensureTrailingSlash(String _path) {
		if (_path.endsWith("/")) return _path;
		else return _path+"/";
	}
	
	public static boolean isBlank(String _string) {
		if (_string == null) return true;
		if (_string.equals("")) return true;
		return false;
	}
	
		/**
		 * joinStrings() converts an array of objects to a string,
		 * joining their trimmed string forms with the given delimiter.
		 */
		public static String joinStrings(Object[] a, String del) {
			// Elements are trimmed, and null elements become "null".
			if (a == null) { return null; }
			StringBuilder buf;
			if (a.length == 0) buf = new StringBuilder();
			else
				buf = new StringBuilder(a.length*2-1);
			for (int i = 0; i < a.length; i++) {
				buf.append(String.valueOf(a[i]).trim());
				if (i+1 != a.length) {
					buf.append(del);
				}
			}
			return buf.toString();
		}

		public static String normalizeSlashes(String _data) {
			return replaceAll(_data, "\\", "/");
		}

		public static String replaceAll(String _str, String _oldStr, String _newStr) {
			// Any null argument gives null, and an empty search string returns the input
			// unchanged, which avoids an endless loop.
			if (_str == null || _oldStr == null || _newStr == null) return null;
			if (_oldStr.equals("")) return _str;

			int a = _str.indexOf(_oldStr, 0);
			if (a < 0) return _str;
			final StringBuilder strbuf = new StringBuilder();
			final int oldStrSize = _oldStr.length();

			int i = 0;
			// The loop stops once indexOf returns -1, and matches do not overlap. For example,
			// replacing "aa" in "aaa" with "b" gives "ba".
			while (i <= a) {
				strbuf.append(_str.substring(i, a));
				strbuf.append(_newStr);
				i = a+oldStrSize;
				a = _str.indexOf(_oldStr,i);
			}
			strbuf.append(_str.substring(i));

			return strbuf.toString();
		}
		
		public static String getAttributeValue(Node _node, String _name) {
			NamedNodeMap attrs = _node.getAttributes();
			if (attrs == null) return null;
			Node atrNode = attrs.getNamedItem(_name);
			if (atrNode == null) return null;
			String val = atrNode.getTextContent();
			return (val == null) ? null : val.trim();
		}
		
		public static String getChildText(Node _node, String _name) {
			// Only direct children are searched, and the first one with the given name wins.
			if (!_node.hasChildNodes()) return null;
			NodeList childs = _node.getChildNodes();
			if (childs.getLength() == 0) return null;
			
			Node child;
			for (int i = 0; i < childs.getLength(); i++) {
				child = childs.item(i);
				if (child.getNodeName().equals(_name)) {
					String val = child.getTextContent();
					return (val == null) ? null : val.trim();
				}
			}
			return null;
		}
		
	/**
	 * Converts raw XML data to a parsed XML DOM tree.
	 * @param _xmlStream raw XML data
	 * @return a parsed XML DOM tree
	 */
	public static Document parseXml(InputStream _xmlStream)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		dbfac.setValidating(false);
		dbfac.setNamespaceAware(false);
		DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
		// A custom entity resolver handles external entity and DTD references instead of the
		// default lookup.
		docBuilder.setEntityResolver(XmlEntityResolver.getInstance());
		return docBuilder.parse(_xmlStream);
	}

}
