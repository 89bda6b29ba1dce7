/*
 * Describes a hook or ext web plugin at a directory path, collecting its name, vendor, module id,
 * custom JSP files and ext changes. The constructor reads the package descriptor, preferring the
 * XML form and falling back to the properties form. In the properties form the module id is built
 * from the plugin's file name, or else from its name and versions. It then scans the hook
 * descriptor's custom JSP directory and a fixed set of ext folders. After construction the getters
 * only return stored values, except the plugin package, which is read on first request and then
 * cached.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.exceptions.PluginFormatException;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ExtHookPlugin implements Plugin {

    public ExtHookPlugin(Product product, String path, String forcedModuleId)
        throws PluginFormatException {
        _path = path;
        _product = product;

        // The XML descriptor wins when both exist, and the properties file is only looked for when
        // the XML one is absent; with neither, construction fails with PluginFormatException.
        TFile pluginXml = new PTFile(
            path + "/" + ExtHookPlugin.XML_PATH).getFile();

        if (pluginXml.exists()) {
            _parsePluginPackageXml(pluginXml);
        }
        else {

            TFile pluginProps = new PTFile(
                path + "/" + ExtHookPlugin.PROPERTIES_PATH).getFile();

            if (!pluginProps.exists()) {
                throw new PluginFormatException(
                    "Couldn't find plugin descriptors.");
            }

            _parseProperties(pluginProps);
        }

        // The forced id replaces the descriptor's id only after parsing succeeded, so a broken
        // descriptor still fails construction even when an id is forced.
        if (!StringUtil.isNull(forcedModuleId)) {
            _moduleId = forcedModuleId;
        }

        // These scans run last because they build paths from _path, and ext loading logs errors
        // using the already parsed name.
        _loadCustomJsps();
        _loadExtChanges();
    }

    @Override
    public String[] getCustomJsps() {
        return _customJsps;
    }

    @Override
    public String[] getExtChanges() {
        return _extChanges;
    }

    @Override
    public String getModuleId() {
        return _moduleId;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getPath() {
        return _path;
    }

    public PluginPackage getPluginPackage() {
        // Built from the plugin path on the first call and reused on every later call.
        if (_pluginPackage == null) {
            _pluginPackage = new PluginPackage(getPath());
        }

        return _pluginPackage;
    }

    public String getVendor() {
        return _author;
    }


    public static final String HOOK_XML_PATH =
        "/WEB-INF/liferay-hook.xml";

    public static final String PROPERTIES_PATH =
        "/WEB-INF/liferay-plugin-package.properties";

    public static final String XML_PATH =
        "/WEB-INF/liferay-plugin-package.xml";

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Builds a module id as groupId/artifact/version/war, trying the plugin's file name first and
     * falling back to the name and version properties.
     */
    private String _constructModuleId(TFile propsFile, Properties props) {
        String groupId = _getProperty(props, "module-group-id");

        try {
            StringBuffer sb = new StringBuffer();

            // The properties file sits in WEB-INF, so its parent's parent is the plugin location
            // whose file name is matched below.
            String pluginFileName = FileUtil.getFileName(
                propsFile.getParentFile().getParent());

            Matcher m = _pluginNamePattern.matcher(pluginFileName);

            if (m.find()) {
                sb.append(groupId);
                sb.append("/");
                sb.append(m.group(1));
                sb.append("-");
                sb.append(m.group(2));
                sb.append("/");
                sb.append(m.group(3));
                sb.append("/war");

                return sb.toString();
            }
        }
        catch (Exception e) {
        }

        StringBuffer sb = new StringBuffer();

        String version = _getProperty(props, "module-incremental-version");

        sb.append(groupId);
        sb.append("/");
        // Lowercasing uses the configured default locale, and every character outside a-z, 0-9 and
        // hyphen becomes a hyphen, so My Hook becomes my-hook.
        sb.append(
            _name.toLowerCase(Configuration.getDefaultLocale()).replaceAll(
                "[^a-z0-9-]", "-"));
        sb.append("-plugin");
        sb.append("/");
        sb.append(_product.getVersion());
        sb.append(".");
        sb.append(version);
        sb.append("/war");

        return sb.toString();
    }

    /**
     * Returns null for an absent key and otherwise the value with surrounding whitespace removed.
     */
    private String _getProperty(Properties props, String name) {
        String value = props.getProperty(name);

        if (value == null) {
            return null;
        }

        return value.trim();
    }

    /**
     * The element may appear anywhere in the document but exactly once; zero or duplicate matches,
     * or text failing StringUtil.isNull, raise PluginFormatException.
     */
    private String _getXmlElement(Document doc, String name)
        throws PluginFormatException {

        NodeList nodes = doc.getElementsByTagName(name);

        if (nodes.getLength() != 1) {
            throw new PluginFormatException("Missing XML element " + name);
        }

        String value = nodes.item(0).getTextContent();

        if (StringUtil.isNull(value)) {
            throw new PluginFormatException(name + " is null or empty");
        }

        return value;
    }

    private void _loadCustomJsps() {
        // Starts as an empty array so that a missing hook descriptor, a missing directory or a
        // parse error leaves an empty list.
        _customJsps = new String[0];

        String hookXmlPath = _path + "/" + ExtHookPlugin.HOOK_XML_PATH;

        TFile hookXml = new PTFile(hookXmlPath).getFile();

        if (!hookXml.exists()) {
            return;
        }

        TFileInputStream fis = null;

        try {
            fis = new TFileInputStream(hookXml);

            Document doc = XMLUtil.getDocument(fis);

            String path = XMLUtil.getTextContent(doc, "custom-jsp-dir");

            // The custom-jsp-dir value is taken relative to the plugin root.
            TFile customJspsDir = new PTFile(_path + "/" + path).getFile();

            if (!customJspsDir.exists() || !customJspsDir.isDirectory()) {
                return;
            }

            _customJsps = FileUtil.getFileList(customJspsDir);
        }
        catch (Exception e) {
            // Parse failures are only logged at debug level, and construction continues with
            // whatever _customJsps holds.
            _log.debug("Error while parsing " + hookXmlPath, e);
        }
        finally {
            FileUtil.closeFileInputStream(fis);
        }
    }

    private void _loadExtChanges() {
        // The call order below fixes the order of entries in the resulting array.
        List<String> extChanges = new ArrayList<>();

        _loadExtFolder(extChanges, "WEB-INF/ext-impl/ext-impl.jar");
        _loadExtFolder(extChanges, "WEB-INF/ext-service/ext-service.jar");
        _loadExtFolder(
            extChanges, "WEB-INF/ext-util-bridges/ext-util-bridges.jar");
        _loadExtFolder(
            extChanges, "WEB-INF/ext-util-java/ext-util-java.jar");
        _loadExtFolder(
            extChanges, "WEB-INF/ext-util-taglib/ext-util-taglib.jar");
        _loadExtFolder(extChanges, "WEB-INF/ext-web/docroot");

        _extChanges = extChanges.toArray(new String[extChanges.size()]);
    }

    /**
     * Adds each listed file of one folder, prefixed with the folder name, for example
     * WEB-INF/ext-web/docroot/ plus the listed name; a folder that is absent or not a directory
     * adds nothing.
     */
    private void _loadExtFolder(List<String> extChanges, String folderName) {

        TFile folder = new PTFile(_path + "/" + folderName).getFile();

        if (!folder.exists() || !folder.isDirectory()) {
            return;
        }

        try {
            // The jar paths above are listed like directories because TrueVFS presents archive
            // files as virtual directories.
            String[] files = FileUtil.getFileList(folder);

            for (String file : files) {
                // Any listed entry whose path ends in MANIFEST.MF, such as META-INF/MANIFEST.MF,
                // is left out.
                if (!file.endsWith("MANIFEST.MF")) {
                    extChanges.add(folderName + "/" + file);
                }
            }
        }
        catch (Exception e) {
            _log.debug(
                "Error while loading ext folder " + folderName +
                    " for plugin " + getName(),
                e);
        }
    }

    private void _parsePluginPackageXml(TFile file)
        throws PluginFormatException {

        // Reads name, module-id and author, each required exactly once and non-empty.
        TFileInputStream fis = null;

        try {
            fis = new TFileInputStream(file);

            Document doc = XMLUtil.getDocument(fis);

            _name = _getXmlElement(doc, "name");
            _moduleId = _getXmlElement(doc, "module-id");
            _author = _getXmlElement(doc, "author");
        }
        catch (PluginFormatException e) {
            // Rethrown unchanged so its message about the missing element survives; other
            // failures, such as I/O or XML parsing, are wrapped below.
            throw e;
        }
        catch (Exception e) {
            throw new PluginFormatException(e);
        }
        finally {
            FileUtil.closeFileInputStream(fis);
        }
    }

    private void _parseProperties(TFile file) throws PluginFormatException {

        TFileInputStream fis = null;

        try {
            fis = new TFileInputStream(file);

            Properties props = new Properties();

            props.load(fis);

            // _name must be set before _constructModuleId, whose fallback lowercases it; a missing
            // name there throws, and the failure is wrapped as PluginFormatException.
            _name = _getProperty(props, "name");
            _author = _getProperty(props, "author");
            _moduleId = _constructModuleId(file, props);
        }
        catch (Exception e) {
            throw new PluginFormatException(e);
        }
        finally {
            FileUtil.closeFileInputStream(fis);
        }
    }

    private static Logger _log = Logger.getLogger(ExtHookPlugin.class);

    /**
     * Groups are base name, lowercase type and dotted version; the unescaped dot before war
     * matches any single character.
     */
    private static Pattern _pluginNamePattern =
        Pattern.compile("(.*)-([a-z]+)-([0-9.]+).war");

    private String _author;
    private String[] _customJsps;
    private String[] _extChanges;
    private String _moduleId;
    private String _name;
    private String _path;
    private PluginPackage _pluginPackage;
    private Product _product;

}
