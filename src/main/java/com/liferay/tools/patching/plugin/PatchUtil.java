/*
 * Turns patch paths that start with a placeholder prefix into real locations under the configured
 * WAR folder, global lib folder or install folder, and reads and writes the plugin dependency XML
 * as a DOM. It also looks up dependencies and patches, builds and caches one Installation chosen
 * by the patching.mode property, and provides small string helpers. Shared static state links the
 * calls: setInstallFolder must run before TUNNEL_WEB_PATH paths are resolved, and getInstaller
 * keeps returning the same object until resetInstaller clears it. Checked exceptions leave every
 * method unchanged through rethrow, so none of them need to declare those exceptions.
 */
package com.liferay.tools.patching.plugin;

import com.liferay.tools.patching.EntityResolverProvider;
import com.liferay.tools.patching.InvalidPathException;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.config.PatchingConfig;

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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatchUtil implements PathResolver {
    /**
     * Static, so every instance resolves against the same folder; until setInstallFolder is
     * called, string concatenation makes TUNNEL_WEB_PATH results begin with "null/".
     */
    private static String installFolder = null;
    /**
     * Cache filled lazily by getInstaller and cleared by resetInstaller.
     */
    private static Installation installer = null;
    public static void setInstallFolder(String installFolder) {
        PatchUtil.installFolder = installFolder;
    }
    @Override
    public final String resolvePath(String path) {
        try {
            // The prefix and the one separator after it are dropped, so "WAR_PATH/WEB-INF/web.xml"
            // becomes warPath + "/WEB-INF/web.xml".
            if(path.startsWith("WAR_PATH")) {
                String warPath = PatchingConfig.getWarPath();
                return warPath + "/" + path.substring("WAR_PATH".length() + 1);
            } else if(path.startsWith("GLOBAL_LIB_PATH")) {
                String globalPath = PatchingConfig.getGlobalLibPath();
                return globalPath + "/" + path.substring("GLOBAL_LIB_PATH".length() + 1);
            } else if (path.startsWith("properties") && path.endsWith(".properties")) {
                return PatchingConfig.getWarPath() + "/WEB-INF/lib/portal-impl.jar" + "/" + path.substring("properties".length() + 1);
            } else if (path.startsWith("indexes/add.")) {
                return PatchingConfig.getWarPath() + "/WEB-INF/lib/portal-impl.jar/com/liferay/portal/tools/sql/dependencies" + "/" + path.substring("indexes/add.".length());
            } else if(path.startsWith("TUNNEL_WEB_PATH")){
                return installFolder + "/" + path.substring("TUNNEL_WEB_PATH".length() + 1);
            }else{
                // Any unmatched path ends here; rethrow passes the same InvalidPathException
                // object on, so callers that catch it still see its type.
                throw new InvalidPathException(path);
            }
        } catch (Throwable e) {
            throw PatchUtil.<RuntimeException> rethrow(e);
        }
    }
    public static PluginDependency[] readPluginDependencies(Installation installer) throws FileNotFoundException {
        // The file is looked up in the installer's "deps" backup folder; if it is absent, the
        // result is an empty array and no parsing happens.
        File pluginDependenciesFile = new File(installer.getBackupPath("deps", "plugin_dependencies.xml"));
        PluginDependency[] pluginDependencies;
        if (!pluginDependenciesFile.exists()) {
            pluginDependencies = new PluginDependency[0];
        } else {
            // try-with-resources closes the stream even when parsing fails.
            try (FileInputStream inputStream = new FileInputStream(pluginDependenciesFile)) {
                Document document = PatchUtil.parseDocument(inputStream);
                pluginDependencies = PatchUtil.parsePluginDependencies(document);
            } catch (IOException e) {
                throw PatchUtil.<RuntimeException> rethrow(e);
            }
        }
        return pluginDependencies;
    }
    public static PluginDependency[] parsePluginDependencies(Document pluginDependenciesDoc) {
        NodeList dependencies = pluginDependenciesDoc.getElementsByTagName("plugin-dependencies");
        // Anything other than exactly one plugin-dependencies element with children yields an
        // empty array.
        if (dependencies == null || dependencies.getLength() != 1 || !dependencies.item(0).hasChildNodes()) {
            return new PluginDependency[0];
        }
        NodeList dependencyNodes = dependencies.item(0).getChildNodes();
        Set<PluginDependency> result = new HashSet<PluginDependency>();
        // Only direct children named plugin-dependency are read; whitespace text nodes and other
        // elements are skipped.
        for (int i = 0; i < dependencyNodes.getLength(); i++) {
            Node dependencyNode = dependencyNodes.item(i);
            String nodeName = dependencyNode.getNodeName();
            if (nodeName != null && nodeName.equals("plugin-dependency")) {
                result.add(new PluginDependency(dependencyNode));
            }
        }
        // The HashSet drops duplicates according to PluginDependency equality, and the array order
        // does not follow the document order.
        return result.toArray(new PluginDependency[result.size()]);
    }
    /**
     * Writes a new document whose root holds one element per dependency; the stream is left open
     * for the caller.
     */
    public static void writePluginDependencies(PluginDependency[] dependencies, OutputStream outputStream) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("plugin-dependencies");
            doc.appendChild(rootElement);
            for (PluginDependency pluginDependency : dependencies) {
                rootElement.appendChild(pluginDependency.toElement(doc));
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult streamResult = new StreamResult(outputStream);
            transformer.transform(source, streamResult);
        } catch (Throwable e) {
            throw PatchUtil.<RuntimeException> rethrow(e);
        }
    }
    public static PluginDescriptor findDependencyByName(String jarName, PluginDescriptor[] dependencies) {
        // A null or empty name returns null before any entry is compared.
        if (isNullOrEmpty(jarName)) {
            return null;
        }
        // Returns the first descriptor whose module id equals the jar name.
        for (PluginDescriptor dependency : dependencies) {
            if (jarName.equals(dependency.getModuleId())) {
                return dependency;
            }
        }
        return null;
    }
    public static PluginDescriptor findDependencyForPatch(Patch patch, PluginDescriptor[] dependencies) {
        if (patch.getDependencies() == null) {
            return null;
        }
        // The patch's own dependency order decides which match wins.
        for (String jarName : patch.getDependencies()) {
            PluginDescriptor pluginDescriptor = findDependencyByName(jarName, dependencies);
            if (pluginDescriptor != null) {
                return pluginDescriptor;
            }
        }
        return null;
    }
    public static Patch findPatchForInstaller(Patch[] patches, Installation installer) {
        for (Patch patch : patches) {
            // Both conditions must hold: the patch is flagged for an installer, and its target
            // name equals this installer's name.
            if (patch.isForInstaller() && installer.getName().equals(patch.getTargetName())) {
                return patch;
            }
        }
        return null;
    }
    public static Installation getInstaller() {
        try {
            // Later calls return the cached object and ignore any change to patching.mode until
            // resetInstaller runs.
            if (installer != null){
                return installer;
            }
            String mode = PatchingConfig.getProperty("patching.mode");
            // Only "binary" also reads jdk.version; any other value, including a missing one,
            // leads to the ConfigurationException.
            if ("binary".equals(mode)) {
                installer = new BinaryInstallation();
                ((BinaryInstallation) installer).setJdkVersion(PatchingConfig.getProperty("jdk.version"));
            } else if ("source".equals(mode)) {
                installer = new SourceInstallation();
            } else {
                throw new ConfigurationException(mode
                        + " patching.mode is not valid. Please use binary or source.");
            }
            // The cache is set only on the two valid modes, so after the exception it stays null
            // and the next call checks the configuration again.
            return installer;
        } catch (Throwable e) {
            throw PatchUtil.<RuntimeException> rethrow(e);
        }
    }
    /**
     * Makes the next getInstaller call build a new installer from the current configuration.
     */
    public static void resetInstaller() {
        installer = null;
    }
    public static String[] splitPropertyList(Properties props, String key) {
        if (props == null) {
            return new String[0];
        }
        // A missing key and an empty value both return an empty array.
        String value = props.getProperty(key, "");
        if (value.equals("")) {
            return new String[0];
        }
        // Items are trimmed one by one, so "a, b ,c" gives ["a","b","c"]; a value of only spaces
        // trims to "" and gives one empty item.
        value = value.trim();
        String[] values = value.split(",");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }
    /**
     * Adds a trailing slash only when one is missing, so "a/" and "a" both become "a/".
     */
    public static String appendSlash(String value) {
        if (value.endsWith("/")) {
            return value;
        }
        return value + "/";
    }
    public static boolean isNullOrEmpty(String text) {
        if (text == null) {
            return true;
        }
        if (text.equals("")) {
            return true;
        }
        return false;
    }
    public static String join(Object[] values, String separator) {
        // Null input gives null, and an empty array gives "".
        if (values == null) {
            return null;
        }
        StringBuilder sb;
        if (values.length == 0) {
            sb = new StringBuilder();
        } else {
            // Only a starting capacity; the builder grows as needed.
            sb = new StringBuilder(values.length * 2 - 1);
        }
        for (int i = 0; i < values.length; i++) {
            // Each element is converted with String.valueOf and then trimmed, so a null element
            // appears as "null"; ["P1 ", "P2"] joined with " " gives "P1 P2".
            sb.append(String.valueOf(values[i]).trim());
            if (i + 1 != values.length) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
    /**
     * Converts every backslash to a forward slash, for example "C:\dir\f" becomes "C:/dir/f"; null
     * input returns null.
     */
    public static String replaceBackslashes(String sourceString) {
        String substitute = "/";
        String substring = "\\";
        int lastIdx = 0;
        int idx = 0;
        String newstring = sourceString;
        if (sourceString == null || substring == null || substitute == null){
            newstring = null;
        } else if (!substring.equals("") && (idx = newstring.indexOf(substring, lastIdx)) >= 0) {
            final StringBuilder builder = new StringBuilder();
            final int substringLength = substring.length();
            // When indexOf returns -1, idx falls below lastIdx and the loop ends; the text after
            // the last backslash is then appended.
            while (lastIdx <= idx) {
                builder.append(sourceString.substring(lastIdx, idx));
                builder.append(substitute);
                lastIdx = idx + substringLength;
                idx = newstring.indexOf(substring, lastIdx);
            }
            builder.append(sourceString.substring(lastIdx));
            newstring = builder.toString();
        } else {
            // Text with no backslash is returned as it is.
            newstring = sourceString;
        }
        return newstring;
    }
    public static String getAttributeValue(Node node, String name) {
        NamedNodeMap attributes = node.getAttributes();
        // Only elements carry attributes, so other node types return null here.
        if (attributes == null) {
            return null;
        }
        Node attr = attributes.getNamedItem(name);
        if (attr == null) {
            return null;
        }
        String value = attr.getTextContent();
        if (value == null) {
            return null;
        }
        // Surrounding whitespace is trimmed from the attribute value.
        return value.trim();
    }
    /**
     * Searches only the direct children and returns the trimmed text of the first child whose name
     * matches.
     */
    public static String getChildValue(Node targetNode, String nodeName) {
        if (!targetNode.hasChildNodes()) {
            return null;
        }
        NodeList children = targetNode.getChildNodes();
        if (children.getLength() == 0){
            return null;
        }
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeName().equals(nodeName)) {
                String value = node.getTextContent();
                if (value == null) {
                    return null;
                }
                return value.trim();
            }
        }
        return null;
    }
    public static Document parseDocument(InputStream stream) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Parses without validation or namespaces, turns off external general entities, and
            // resolves other entities through the shared EntityResolverProvider.
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(EntityResolverProvider.getEntityResolver());
            return builder.parse(stream);
        } catch (Throwable e) {
            throw PatchUtil.<RuntimeException> rethrow(e);
        }
    }
    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast is not checked at runtime, so a checked exception
        // propagates undeclared; the return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
