/*
 * Holds one plugin dependency read from an XML node: a name, an auto-deploy flag, and the plugin
 * and portal paths. It can write itself back as a plugin-dependency element.
 */
package com.liferay.tools.patching.plugin;

import com.liferay.tools.patching.IncompleteDependencyException;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PluginDependency {
	@SneakyThrows
	public PluginDependency(final Node pluginDependencyNode) {
		this.name = PatchUtil.getRequiredValue(pluginDependencyNode, "name");
		// Boolean.valueOf gives false for any text other than true (case ignored), so an
		// unexpected auto value silently means no auto-deploy.
		this.autoDeploy = Boolean.valueOf(PatchUtil.getRequiredValue(pluginDependencyNode, "auto"));
		this.pluginPath = PatchUtil.getOptionalValue(pluginDependencyNode, "plugin-path");
		this.portalPath = PatchUtil.getOptionalValue(pluginDependencyNode, "portal-path");
		// Both paths are fetched as optional, yet a node lacking either one is rejected here with
		// IncompleteDependencyException.
		if (pluginPath == null || portalPath == null) {
			throw new IncompleteDependencyException();
		}
	}

	/**
	 * Creates the element in the given document but does not attach it, so the caller must append
	 * it where it belongs.
	 */
	public final Element toElement(final Document document) {
		final Element element = document.createElement("plugin-dependency");
		element.setAttribute("name", name);
		element.setAttribute("auto", String.valueOf(autoDeploy));
		final Element pluginPathElement = document.createElement("plugin-path");
		pluginPathElement.appendChild(document.createTextNode(pluginPath));
		element.appendChild(pluginPathElement);
		final Element portalPathElement = document.createElement("portal-path");
		portalPathElement.appendChild(document.createTextNode(portalPath));
		element.appendChild(portalPathElement);
		return element;
	}

	public final String getName() {
		return name;
	}

	public final String getPluginPath() {
		return pluginPath;
	}

	public final String getPortalPath() {
		return portalPath;
	}

	public final boolean isAutoDeploy() {
		return autoDeploy;
	}

	private boolean autoDeploy;
	private String name;
	private String pluginPath;
	private String portalPath;
}
