/*
 * Loads a plugin's name and module id from its WEB-INF descriptor. It prefers
 * liferay-plugin-package.xml, falls back to liferay-plugin-package.properties, and fails if
 * neither exists. With the properties form, the module id is built from a war file name in the
 * directory path or, failing that, from the plugin name and the installation version. A non-empty
 * module id passed to the constructor overrides whatever was read. Portal dependencies are read
 * from the same directory only when first asked for.
 */
package com.liferay.tools.patching.plugin;

import com.liferay.tools.patching.PatchingToolException;
import com.liferay.tools.patching.patchset.IoUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Describes a plugin read from its liferay-plugin-package descriptor.
 */
public final class PluginDescriptor {

	/**
	 * Resolves a path relative to the plugin directory.
	 */
	public final File resolveFile(final String path) {
		return new File(directory + "/" + path);
	}

	public final String getModuleId() {
		return moduleId;
	}

	public final String getName() {
		return pluginName;
	}

	public final String getDirectory() {
		return directory;
	}

	public final PortalDependencies getPortalDependencies() {
		// Built on the first call and cached for later calls.
		if (portalDependencies == null) {
			portalDependencies = new PortalDependencies(directory);
		}
		return portalDependencies;
	}

	@Override
	public final String toString() {
		return pluginName;
	}

	/**
	 * The greedy first group backtracks to the last hyphen that still fits. For example,
	 * my-portlet-6.1.war gives groups my, portlet and 6.1.
	 */
	private static Pattern warPattern = Pattern.compile("([^/\\\\]*)-([a-z]+)-([0-9.]+).war");
	private Installation installation;
	private String moduleId;
	private String pluginName;
	private PortalDependencies portalDependencies;
	private String directory;

	private String buildModuleId(final File metadataFile, final Properties properties) {
		final String moduleGroupId = readProperty(properties, "module-group-id");
		try {
			final StringBuffer sb = new StringBuffer();
			// The metadata file sits in WEB-INF, so its grandparent is the plugin directory. For
			// example, a directory ending in my-portlet-6.1.war yields group/my-portlet/6.1/war.
			final String parentPath = IoUtil.normalizePath(metadataFile.getParentFile().getParent());
			final Matcher matcher = warPattern.matcher(parentPath);
			if (matcher.find()) {
				sb.append(moduleGroupId);
				sb.append("/");
				sb.append(matcher.group(1));
				sb.append("-");
				sb.append(matcher.group(2));
				sb.append("/");
				sb.append(matcher.group(3));
				sb.append("/war");
				return sb.toString();
			}
		} catch (final Exception e) {//ignore if any exception from here we use the default.
		}
		// This is reached when no war name matches or anything above throws. For example, name
		// Sample Chat, version 6210 and incremental version 1 give
		// group/sample-chat-plugin/6210.1/war.
		final StringBuffer sb = new StringBuffer();
		final String incrementalVersion = readProperty(properties, "module-incremental-version");
		sb.append(moduleGroupId);
		sb.append("/");
		sb.append(pluginName.toLowerCase().replaceAll("[^a-z0-9-]", "-"));
		sb.append("-plugin");
		sb.append("/");
		sb.append(installation.getVersion());
		sb.append(".");
		sb.append(incrementalVersion);
		sb.append("/war");
		return sb.toString();
	}

	@SneakyThrows
	public PluginDescriptor(final Installation aInstallation, String aDirectory, String aModuleId) {
		directory = aDirectory;
		this.installation = aInstallation;
		final File pluginPackageFile = new File(aDirectory + "//WEB-INF/liferay-plugin-package.xml");
		if (pluginPackageFile.exists()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(pluginPackageFile);
				final Document pluginPackageDocument = PatchUtil.parseXml(is);
				pluginName = readXmlElement(pluginPackageDocument, "name");
				moduleId = readXmlElement(pluginPackageDocument, "module-id");
				// The author value is discarded; reading it only requires exactly one non-empty
				// author element.
				readXmlElement(pluginPackageDocument, "author");
			} catch (PatchingToolException e) {
				// PatchingToolExceptions from readXmlElement pass through unwrapped so their
				// message is kept; anything else is wrapped.
				throw e;
			} catch (Exception e) {
				throw new PatchingToolException(e);
			} finally {
				IoUtil.close(is);
			}
		} else {
			final File metadataFile = new File(aDirectory + "//WEB-INF/liferay-plugin-package.properties");
			if (metadataFile.exists()) {
				FileInputStream is = null;
				try {
					is = new FileInputStream(metadataFile);
					final Properties properties = new Properties();
					properties.load(is);
					pluginName = readProperty(properties, "name");
					readProperty(properties, "author");
					// This runs after pluginName is set because the fallback module id is built
					// from the name. A missing name fails here and is wrapped.
					moduleId = this.buildModuleId(metadataFile, properties);
				} catch (final Exception e) {
					throw new PatchingToolException(e);
				} finally {
					IoUtil.close(is);
				}
			} else {
				throw new PatchingToolException("Couldn't find plugin descriptors.");
			}
		}
		if (!PatchUtil.isNullOrEmpty(aModuleId)) {
			moduleId = aModuleId;
		}
	}

	private static final String readProperty(final Properties properties, final String propertyName) {
		final String value = properties.getProperty(propertyName);
		if (value == null) {
			return null;
		}
		return value.trim();
	}

	@SneakyThrows
	private static final String readXmlElement(final Document pluginPackageDocument, final String tagName) {
		final NodeList xmlNodes = pluginPackageDocument.getElementsByTagName(tagName);
		// Matches are counted anywhere in the document, so zero or several elements with this tag
		// both fail.
		if (xmlNodes.getLength() != 1) {
			throw new PatchingToolException("Missing XML element " + tagName);
		}
		final String value = xmlNodes.item(0).getTextContent();
		if (PatchUtil.isNullOrEmpty(value)) {
			throw new PatchingToolException(tagName + " is null or empty");
		}
		return value;
	}
}
