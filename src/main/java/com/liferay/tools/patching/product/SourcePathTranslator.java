package com.liferay.tools.patching.product;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.exceptions.InvalidPathException;
import com.liferay.tools.patching.kernel.StringBundler;

public class SourcePathTranslator implements PathTranslator {

    /**
     * Maps patch entry names onto a portal source tree. Branch order matters: the "jdk6/" library
     * prefixes are tested before the plain ones, which are rejected.
     */
    @Override
    public String patcherToPortal(String patcherName)
        throws InvalidPathException {

        if (patcherName.startsWith(
                "jdk6/" + SourcePathTranslator.LIB_FOLDER)) {

            // The +5 skips "jdk6/", so "jdk6/WAR_PATH/WEB-INF/lib/a.jar" becomes "lib/portal/" +
            // "/a.jar". The separator after LIB_FOLDER is kept.
            return Configuration.getSourcePath() + "/" +
                "lib/portal" + "/" +
                patcherName.substring(
                    SourcePathTranslator.LIB_FOLDER.length() + 5);
        }
        else if (patcherName.startsWith("jdk6/GLOBAL_LIB_PATH")) {

            // The +5 also counts from the string start, so "jdk6/GLOBAL_LIB_PATH/x.jar" yields
            // "H/x.jar" after "lib/global/".
            return Configuration.getSourcePath() + "/" +
                "lib/global" + "/" +
                patcherName.substring("GLOBAL_LIB_PATH".length() + 5);
        }
        else if ((patcherName.startsWith("properties")) &&
                 (patcherName.endsWith(".properties"))) {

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
            // The 12 is the length of "indexes/add.", so the rest of the name follows "/sql/".
            return Configuration.getSourcePath() + "/sql/" +
                patcherName.substring(12);
        }
        else if (patcherName.startsWith("indexes/remove.")) {
            // The 15 is the length of "indexes/remove.".
            return Configuration.getSourcePath() + "/sql/" +
                "WEB-INF/lib/portal-impl.jar/" +
                    "com/liferay/portal/tools/sql/dependencies" +
                    "/" + patcherName.substring(15);
        }
        else if (patcherName.startsWith("WAR_PATH") ||
                 patcherName.startsWith("GLOBAL_LIB_PATH") ||
                 patcherName.startsWith("MODULES_BASE_PATH")) {

            // These roots have no place in a source tree, so they are rejected.
            throw new InvalidPathException(patcherName);
        }

        return Configuration.getSourcePath() + "/" + patcherName;
    }

    public static final String LIB_FOLDER = "WAR_PATH/WEB-INF/lib";

}
