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

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads a plugin folder's descriptors once, at construction, into its name, module id, custom JSP
 * list and ext file list; the repository is created on first use.
 */
public class PluginPackage {

    private static org.apache.log4j.Logger logger;
    private static Pattern warNamePattern;
    private String name;
    private String moduleId;
    private String pluginDir;
    private String[] customJspFiles;
    private String[] extPaths;
    private PluginRepository repository;
    private Installer installer;

    public PluginPackage(Installer installer, String pluginFolder, String inputModuleId) throws PatchFailedException {
        this.pluginDir = pluginFolder;
        this.installer = installer;

        // Name and module id
        File f;
        // The XML descriptor wins over the properties one; if neither exists construction fails,
        // so every instance has a name and module id.
        if ((f = new File(pluginFolder + "//WEB-INF/liferay-plugin-package.xml")).exists()) {
            File f2 = f;
            FileInputStream fis = null;
            try {
                // The name and module-id elements are both required; author is only checked for
                // presence, so a missing author also fails the whole package.
                final Document document = PluginUtils.parseXml(fis = new FileInputStream(f2));

                this.name = getXmlElementText(document, "name");
                this.moduleId = getXmlElementText(document, "module-id");
                getXmlElementText(document, "author");
            } catch (PatchFailedException fe) {
                // Rethrown as is so the element-specific message is not wrapped in a second
                // exception.
                throw fe;
            } catch (Exception e) {
                throw new PatchFailedException(e);
            } finally {
                IoUtil.closeQuietly(fis);
            }
        } else if ((f = new File(pluginFolder + "//WEB-INF/liferay-plugin-package.properties")).exists()) {
            File f3 = f;
            FileInputStream fis = null;

            try {
                final FileInputStream fis2 = fis = new FileInputStream(f3);
                final Properties props = new Properties();
                props.load(fis2);

                this.name = getTrimmedProperty(props, "name");
                getTrimmedProperty(props, "author");
                // Runs after name is set, since the fallback id is built from the name.
                this.moduleId = computeModuleId(f3, props);
            } catch (Exception e) {
                throw new PatchFailedException(e);
            } finally {
                IoUtil.closeQuietly(fis);
            }
        } else {
            throw new PatchFailedException("Couldn't find plugin descriptors.");
        }
        // A non-blank caller-supplied id overrides whatever the descriptor gave.
        if (!PluginUtils.isBlank(inputModuleId)) {
            this.moduleId = inputModuleId;
        }

        // Custom jsps
        this.customJspFiles = new String[0];
        final String hookPath = this.pluginDir + "//WEB-INF/liferay-hook.xml";
        File hookFile;
        if ((hookFile = new File(hookPath)).exists()) {
            FileInputStream fis2 = null;
            try {
                final Document document2 = PluginUtils.parseXml(fis2 = new FileInputStream(hookFile));
                final String jspFolder = "custom-jsp-dir";
                String str1;
                // With no custom-jsp-dir element, str1 stays null and the path below ends in
                // "/null", which normally does not exist, so the list stays empty.
                if (document2.getElementsByTagName(jspFolder).getLength() <= 0) {
                    str1 = null;
                } else {
                    final String textContent = document2.getElementsByTagName(jspFolder).item(0).getTextContent();
                    str1 = ((textContent == null) ? null : textContent.trim());
                }

                File jspDirFile;
                if ((jspDirFile = new File(this.pluginDir + "/" + str1)).exists() && jspDirFile.isDirectory()) {
                    this.customJspFiles = IoUtil.listFiles(jspDirFile);
                }

            } catch (Exception e) {
                logger.debug("Error while parsing " + hookPath, e);
            } finally {
                IoUtil.closeQuietly(fis2);
            }
        }

        // Exts
        final List<String> extList = new ArrayList<>();
        // Each ext location is optional; missing folders add nothing, so extPaths may be empty but
        // never null.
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

    /**
     * Prefers an id derived from a war-style parent folder name, e.g.
     * ".../my-hook-portlet-6.2.1.war" gives "group/my-hook-portlet/6.2.1/war" (groups 1 and 2
     * joined by "-"); any failure falls through to the name-based form.
     */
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
        final StringBuffer moduleId = new StringBuffer();
        final String incrementalVersion = getTrimmedProperty(props, "module-incremental-version");
        moduleId.append(groupId);
        moduleId.append("/");
        // e.g. name "My Hook 2" becomes "my-hook-2-plugin"; a null group id or incremental version
        // is appended as the text "null".
        moduleId.append(this.name.toLowerCase().replaceAll("[^a-z0-9-]", "-"));
        moduleId.append("-plugin");
        moduleId.append("/");
        moduleId.append(this.installer.getBuildNumber());
        moduleId.append(".");
        moduleId.append(incrementalVersion);
        moduleId.append("/war");
        return moduleId.toString();
    }

    private static String getTrimmedProperty(final Properties props, final String string) {
        final String property = props.getProperty(string);
        return (property == null) ? null : property.trim();
    }

    private static String getXmlElementText(final Document document, final String string) throws PatchFailedException {
        final NodeList elementsByTagName;
        // Exactly one element is required; zero or duplicates are both rejected.
        if ((elementsByTagName = document.getElementsByTagName(string)).getLength() != 1) {
            throw new PatchFailedException("Missing XML element " + string);
        }
        String textContent;
        if (PluginUtils.isBlank(textContent = elementsByTagName.item(0).getTextContent())) {
            throw new PatchFailedException(string + " is null or empty");
        }
        return textContent;
    }

    private void addExtFiles(final List<String> extList, final String jspFolder) {
        File libExtFolder;
        if ((libExtFolder = new File(this.pluginDir + "/" + jspFolder)).exists() && libExtFolder.isDirectory()) {
            try {
                final String[] array = IoUtil.listFiles(libExtFolder);
                for (int length = array.length, j = 0; j < length; ++j) {
                    final String string;
                    // Manifest files are left out of the ext list; entries are kept relative to
                    // the plugin folder.
                    if (!(string = array[j]).endsWith("MANIFEST.MF")) {
                        extList.add(jspFolder + "/" + string);
                    }
                }
            } catch (Exception e) {
                logger.debug("Error while loading ext folder " + jspFolder + " for plugin " + this.name, e);
            }
        }
    }

    static {
        logger = org.apache.log4j.Logger.getLogger((Class) PluginPackage.class);
        // The last dot is unescaped, so any character before "war" matches; find() also accepts
        // the pattern anywhere in the path.
        PluginPackage.warNamePattern = Pattern.compile("([^/\\\\]*)-([a-z]+)-([0-9.]+).war");
    }
}
