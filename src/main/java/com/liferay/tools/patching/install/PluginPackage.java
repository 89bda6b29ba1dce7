/*
 * Describes one plugin deployed in a folder and reads everything about it at construction: its
 * name and module id from the liferay-plugin-package XML or properties descriptor, the custom JSP
 * files named by its hook descriptor, and the entries of its ext jars and web docroot. The results
 * are kept in fields that the getters later return, while the repository is built only on first
 * request. Module ids derived from the properties descriptor ask the owning Installer for a build
 * number, so that installer must be able to answer during construction.
 */
package com.liferay.tools.patching.install;

import com.liferay.tools.patching.PatchFailedException;
import com.liferay.tools.patching.PluginUtils;
import com.liferay.tools.patching.validation.IoUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PluginPackage {

    private static Logger logger;
    private static Pattern warNamePattern;
    private String name;
    private String moduleId;
    private String pluginDir;
    /**
     * Paths relative to the custom JSP directory; empty when there is no hook descriptor, no
     * usable directory, or the hook file fails to parse.
     */
    private String[] customJspFiles;
    /**
     * Paths relative to the plugin folder, each prefixed with the ext folder it came from.
     */
    private String[] extPaths;
    private PluginRepository repository;
    private Installer installer;

    public PluginPackage(Installer installer, String pluginFolder, String inputModuleId) throws PatchFailedException {
        this.pluginDir = pluginFolder;
        this.installer = installer;

        // Name and module id
        File f;
        // The XML descriptor wins when both exist; with neither descriptor the plugin is rejected.
        if ((f = new File(pluginFolder + "//WEB-INF/liferay-plugin-package.xml")).exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                final Document document = PluginUtils.parseXml(fis);

                this.name = getXmlElementText(document, "name");
                this.moduleId = getXmlElementText(document, "module-id");
                // The author value is discarded, but reading it still fails construction when the
                // element is missing, repeated or blank.
                getXmlElementText(document, "author");
            } catch (PatchFailedException fe) {
                // Rethrown as is so the catch below does not wrap an already specific failure a
                // second time.
                throw fe;
            } catch (Exception e) {
                throw new PatchFailedException(e);
            } finally {
                IoUtil.closeQuietly(fis);
            }
        } else if ((f = new File(pluginFolder + "//WEB-INF/liferay-plugin-package.properties")).exists()) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(f);
                final Properties props = new Properties();
                props.load(fis);

                // The name must be set before computeModuleId runs, because its fallback builds
                // the id from the lowercased name.
                this.name = getTrimmedProperty(props, "name");
                getTrimmedProperty(props, "author");
                this.moduleId = computeModuleId(f, props);
            } catch (Exception e) {
                throw new PatchFailedException(e);
            } finally {
                IoUtil.closeQuietly(fis);
            }
        } else {
            throw new PatchFailedException("Couldn't find plugin descriptors.");
        }
        // A non-blank module id from the caller overrides the one read or derived from the
        // descriptor.
        if (!PluginUtils.isBlank(inputModuleId)) {
            this.moduleId = inputModuleId;
        }

        // Custom jsps
        this.customJspFiles = new String[0];
        final String hookPath = this.pluginDir + "//WEB-INF/liferay-hook.xml";
        final File hookFile = new File(hookPath);
        if (hookFile.exists()) {
            FileInputStream hookStream = null;
            try {
                hookStream = new FileInputStream(hookFile);
                final Document hookDocument = PluginUtils.parseXml(hookStream);
                final String jspFolder = "custom-jsp-dir";
                String customJspDir;
                // With no custom-jsp-dir element, customJspDir stays null and the path below ends
                // in "/null", which normally does not exist, so the list stays empty.
                if (hookDocument.getElementsByTagName(jspFolder).getLength() <= 0) {
                    customJspDir = null;
                } else {
                    final String textContent = hookDocument.getElementsByTagName(jspFolder).item(0).getTextContent();
                    customJspDir = ((textContent == null) ? null : textContent.trim());
                }

                final File jspDirFile = new File(this.pluginDir + "/" + customJspDir);
                if (jspDirFile.exists() && jspDirFile.isDirectory()) {
                    this.customJspFiles = IoUtil.listFiles(jspDirFile);
                }

            } catch (Exception e) {
                // Hook problems are only logged, leaving the custom JSP list empty instead of
                // failing the package.
                logger.debug("Error while parsing " + hookPath, e);
            } finally {
                IoUtil.closeQuietly(hookStream);
            }
        }

        // Exts
        final List<String> extList = new ArrayList<>();
        // The de.schlichtherle File type can treat jar archives as directories, which lets the
        // same listing code walk both the jars and the docroot folder; an absent jar or folder
        // adds nothing.
        this.addExtFiles(extList, "WEB-INF/ext-impl/ext-impl.jar");
        this.addExtFiles(extList, "WEB-INF/ext-service/ext-service.jar");
        this.addExtFiles(extList, "WEB-INF/ext-util-bridges/ext-util-bridges.jar");
        this.addExtFiles(extList, "WEB-INF/ext-util-java/ext-util-java.jar");
        this.addExtFiles(extList, "WEB-INF/ext-util-taglib/ext-util-taglib.jar");
        this.addExtFiles(extList, "WEB-INF/ext-web/docroot");
        this.extPaths = extList.toArray(new String[extList.size()]);
    }

    public final String[] getCustomJspFiles() {
        return this.customJspFiles;
    }

    public final String[] getExtPaths() {
        return this.extPaths;
    }

    public final File resolveFile(final String path) {
        return new File(this.pluginDir + "/" + path);
    }

    public final String getModuleId() {
        return this.moduleId;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPluginDir() {
        return this.pluginDir;
    }

    /**
     * Created lazily on first call and cached for later calls.
     */
    public final PluginRepository getRepository() {
        if (this.repository == null) {
            this.repository = new PluginRepository(this.pluginDir);
        }
        return this.repository;
    }

    @Override
    public String toString() {
        return this.name;
    }

    private String computeModuleId(final File propertiesFile, final Properties props) {
        final String groupId = getTrimmedProperty(props, "module-group-id");
        try {
            final StringBuffer moduleId = new StringBuffer();

            final String canonicalPath = IoUtil.getCanonicalPath(propertiesFile.getParentFile().getParent());
            final Matcher matcher = PluginPackage.warNamePattern.matcher(canonicalPath);
            if (matcher.find()) {
                moduleId.append(groupId);
                moduleId.append("/");
                moduleId.append(matcher.group(1));
                moduleId.append("-");
                moduleId.append(matcher.group(2));
                moduleId.append("/");
                moduleId.append(matcher.group(3));
                moduleId.append("/war");
                return moduleId.toString();
            }
        } catch (Exception ex) {
        }
        // When the path does not match or resolving it throws, the id is built from the name: name
        // Chat Portlet, group liferay, build 6210 and incremental version 1 give
        // liferay/chat-portlet-plugin/6210.1/war.
        final StringBuffer moduleId = new StringBuffer();
        final String incrementalVersion = getTrimmedProperty(props, "module-incremental-version");
        moduleId.append(groupId);
        moduleId.append("/");
        // Every character outside a-z, 0-9 and hyphen becomes a hyphen, so spaces and dots turn
        // into hyphens.
        moduleId.append(this.name.toLowerCase().replaceAll("[^a-z0-9-]", "-"));
        moduleId.append("-plugin");
        moduleId.append("/");
        moduleId.append(this.installer.getBuildNumber());
        moduleId.append(".");
        moduleId.append(incrementalVersion);
        moduleId.append("/war");
        return moduleId.toString();
    }

    private static String getTrimmedProperty(final Properties props, final String key) {
        final String property = props.getProperty(key);
        return (property == null) ? null : property.trim();
    }

    /**
     * Requires exactly one matching element anywhere in the document with non-blank text, and
     * returns that text untrimmed.
     */
    private static String getXmlElementText(final Document document, final String tagName) throws PatchFailedException {
        final NodeList elementsByTagName = document.getElementsByTagName(tagName);
        if (elementsByTagName.getLength() != 1) {
            throw new PatchFailedException("Missing XML element " + tagName);
        }
        final String textContent = elementsByTagName.item(0).getTextContent();
        if (PluginUtils.isBlank(textContent)) {
            throw new PatchFailedException(tagName + " is null or empty");
        }
        return textContent;
    }

    /**
     * Skips MANIFEST.MF entries and only logs listing failures, so a bad ext folder drops out
     * without failing construction.
     */
    private void addExtFiles(final List<String> extList, final String extFolder) {
        final File libExtFolder = new File(this.pluginDir + "/" + extFolder);
        if (libExtFolder.exists() && libExtFolder.isDirectory()) {
            try {
                for (final String file : IoUtil.listFiles(libExtFolder)) {
                    if (!file.endsWith("MANIFEST.MF")) {
                        extList.add(extFolder + "/" + file);
                    }
                }
            } catch (Exception e) {
                logger.debug("Error while loading ext folder " + extFolder + " for plugin " + this.name, e);
            }
        }
    }

    static {
        logger = Logger.getLogger(PluginPackage.class);
        // The three groups capture the artifact name, a lowercase type word and a dotted version
        // before the war suffix; the dot before war matches any character.
        PluginPackage.warNamePattern = Pattern.compile("([^/\\\\]*)-([a-z]+)-([0-9.]+).war");
    }
}
