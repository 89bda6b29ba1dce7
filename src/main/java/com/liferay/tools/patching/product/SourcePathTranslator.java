/*
 * Maps patcher names to paths in the portal source tree rooted at Configuration.getSourcePath().
 * Prefix checks are tried in order, and the first match decides. The jdk6 library names are
 * handled before the bare WAR_PATH, GLOBAL_LIB_PATH and MODULES_BASE_PATH names, which have no
 * source location and are rejected.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.exceptions.InvalidPathException;
import com.liferay.tools.patching.kernel.StringBundler;

public class SourcePathTranslator implements PathTranslator {

    @Override
    public String patcherToPortal(String patcherName)
        throws InvalidPathException {

        if (patcherName.startsWith(
                "jdk6/" + SourcePathTranslator.LIB_FOLDER)) {

            // "jdk6/WAR_PATH/WEB-INF/lib/a.jar" becomes "lib/portal/" + "/a.jar". The separator
            // after LIB_FOLDER is kept.
            return Configuration.getSourcePath() + "/" +
                "lib/portal" + "/" +
                patcherName.substring(
                    ("jdk6/" + SourcePathTranslator.LIB_FOLDER).length());
        }
        else if (patcherName.startsWith("jdk6/GLOBAL_LIB_PATH")) {

            // "jdk6/GLOBAL_LIB_PATH/x.jar" yields "/x.jar" after "lib/global/".
            return Configuration.getSourcePath() + "/" +
                "lib/global" + "/" +
                patcherName.substring("jdk6/GLOBAL_LIB_PATH".length());
        }
        else if ((patcherName.startsWith("properties")) &&
                 (patcherName.endsWith(".properties"))) {

            // The extra 1 skips the slash after properties, so properties/portal.properties
            // becomes the source path plus /portal-impl/src/portal.properties.
            StringBundler sb = new StringBundler(7);

            sb.append(Configuration.getSourcePath());
            sb.append("/");
            sb.append("portal-impl");
            sb.append("/");
            sb.append("src");
            sb.append("/");
            sb.append(
                patcherName.substring("properties".length() + 1));

            return sb.toString();
        }
        else if (patcherName.startsWith("indexes/add.")) {
            // The rest of the name after "indexes/add." follows "/sql/".
            return Configuration.getSourcePath() + "/sql/" +
                patcherName.substring("indexes/add.".length());
        }
        else if (patcherName.startsWith("indexes/remove.")) {
            // For example, indexes/remove.indexes.sql becomes the source path plus
            // /sql/WEB-INF/lib/portal-impl.jar/com/liferay/portal/tools/sql/dependencies/indexes.sql.
            return Configuration.getSourcePath() + "/sql/" +
                "WEB-INF/lib/portal-impl.jar/" +
                    "com/liferay/portal/tools/sql/dependencies" +
                    "/" + patcherName.substring("indexes/remove.".length());
        }
        else if (patcherName.startsWith("WAR_PATH") ||
                 patcherName.startsWith("GLOBAL_LIB_PATH") ||
                 patcherName.startsWith("MODULES_BASE_PATH")) {

            // These deployment-relative names only reach here without the jdk6 prefix, and the
            // checks above give them no source location.
            throw new InvalidPathException(patcherName);
        }

        // Names matching no prefix are taken as already relative to the source root, so
        // foo/bar.txt becomes the source path plus /foo/bar.txt.
        return Configuration.getSourcePath() + "/" + patcherName;
    }

    /**
     * Public so that other code can build or recognise the jdk6 library names matched by the first
     * branch.
     */
    public static final String LIB_FOLDER = "WAR_PATH/WEB-INF/lib";

}
