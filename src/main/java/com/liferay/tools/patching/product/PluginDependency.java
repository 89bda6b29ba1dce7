/*
 * Holds one plugin dependency linking a path inside a plugin to a path in the portal, with a name
 * and an auto flag. It is either read from a plugin-dependency XML node or built from values.
 * export writes the same element shape back, so the node constructor can read what export
 * produces.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.exceptions.PatchFormatException;
import com.liferay.tools.patching.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PluginDependency {

    public PluginDependency(Node node) throws PatchFormatException {
        _name = XMLUtil.getAttribute(node, "name");
        // Boolean.valueOf gives true only for the text true in any letter case, so a missing or
        // different auto attribute means false.
        _auto = Boolean.valueOf(XMLUtil.getAttribute(node, "auto"));
        _pluginPath = XMLUtil.getChildElementData(node, "plugin-path");
        _portalPath = XMLUtil.getChildElementData(node, "portal-path");

        // Both child paths are required, while a missing name attribute is not checked here.
        if ((_pluginPath == null) || (_portalPath == null)) {
            throw new PatchFormatException();
        }
    }

    public PluginDependency(
        String name, boolean auto, String pluginPath, String portalPath) {

        _name = name;
        _auto = auto;
        _pluginPath = pluginPath;
        _portalPath = portalPath;
    }

    /**
     * The element is created by the given document but not attached to it; the caller decides
     * where it goes.
     */
    public Element export(Document doc) {
        Element pluginDependency = doc.createElement("plugin-dependency");

        pluginDependency.setAttribute("name", _name);
        pluginDependency.setAttribute("auto", String.valueOf(_auto));

        Element pluginPath = doc.createElement("plugin-path");

        pluginPath.appendChild(doc.createTextNode(_pluginPath));

        pluginDependency.appendChild(pluginPath);

        Element portalPath = doc.createElement("portal-path");

        portalPath.appendChild(doc.createTextNode(_portalPath));

        pluginDependency.appendChild(portalPath);

        return pluginDependency;
    }

    public String getName() {
        return _name;
    }

    public String getPluginPath() {
        return _pluginPath;
    }

    public String getPortalPath() {
        return _portalPath;
    }

    public boolean isAuto() {
        return _auto;
    }

    private boolean _auto;
    private String _name;
    private String _pluginPath;
    private String _portalPath;

}
