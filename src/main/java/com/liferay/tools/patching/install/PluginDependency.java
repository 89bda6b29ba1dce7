/*
 * Holds one plugin dependency read from an XML node, with its name, auto flag, plugin path and
 * portal path, and writes it back as a plugin-dependency element with the same attributes and
 * children, so a parsed dependency can be serialized again.
 */
package com.liferay.tools.patching.install;

import com.liferay.tools.patching.InvalidPatchException;
import com.liferay.tools.patching.PluginUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PluginDependency {

    private String name;
    private boolean auto;
    private String pluginPath;
    private String portalPath;

    public PluginDependency(final Node node) throws InvalidPatchException {
        this.name = PluginUtils.getAttributeValue(node, "name");
        // Boolean.valueOf yields false for null or any text other than a case-insensitive "true".
        this.auto = Boolean.valueOf(PluginUtils.getAttributeValue(node, "auto"));
        this.pluginPath = PluginUtils.getChildText(node, "plugin-path");
        this.portalPath = PluginUtils.getChildText(node, "portal-path");
        // Both paths are required; the name may be absent, but a missing path rejects the whole
        // node.
        if (this.pluginPath == null || this.portalPath == null) {
            throw new InvalidPatchException();
        }
    }

    /**
     * The given document only creates the nodes; the returned element is not attached, so the
     * caller must append it.
     */
    public final Element toElement(final Document document) {
        final Element pluginDependency = document.createElement("plugin-dependency");
        pluginDependency.setAttribute("name", this.name);
        pluginDependency.setAttribute("auto", String.valueOf(this.auto));
        final Element pluginPathElement = document.createElement("plugin-path");
        pluginPathElement.appendChild(document.createTextNode(this.pluginPath));
        pluginDependency.appendChild(pluginPathElement);
        final Element portalPathElement = document.createElement("portal-path");
        portalPathElement.appendChild(document.createTextNode(this.portalPath));
        pluginDependency.appendChild(portalPathElement);
        return pluginDependency;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPluginPath() {
        return this.pluginPath;
    }

    public final String getPortalPath() {
        return this.portalPath;
    }

    public final boolean isAuto() {
        return this.auto;
    }
}
