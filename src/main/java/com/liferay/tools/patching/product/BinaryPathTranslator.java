/*
 * Maps a patch path whose first segment is a placeholder onto a configured install directory. The
 * first matching prefix wins, and the remainder after the prefix and one separator is appended
 * after "/". For example, "OSGI_BASE_PATH/modules/a.jar" becomes the Liferay home path plus
 * "/osgi/modules/a.jar". An unknown prefix throws InvalidPathException.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.exceptions.InvalidPathException;

public class BinaryPathTranslator implements PathTranslator {

	@Override
	public String patcherToPortal(String patcherPath)
		throws InvalidPathException {

		if (patcherPath.startsWith("GLOBAL_LIB_PATH")) {
			// The +1 skips the separator after the prefix, so a bare "GLOBAL_LIB_PATH" leaves no
			// room and substring throws.
			String pathSuffix = patcherPath.substring(
				"GLOBAL_LIB_PATH".length() + 1);

			String globalLibPath = Configuration.getGlobalLibPath();

			return globalLibPath + "/" + pathSuffix;
		}

		if (patcherPath.startsWith("glowroot")) {
			String pathSuffix = patcherPath.substring(
				"glowroot".length() + 1);

			String glowrootPath = Configuration.getGlowrootPath();

			return glowrootPath + "/" + pathSuffix;
		}

		if (patcherPath.startsWith("OSGI_BASE_PATH")) {
			String pathSuffix = patcherPath.substring(
				"OSGI_BASE_PATH".length() + 1);

			String liferayHomePath = Configuration.getLiferayHomePath();

			// Only this prefix adds a fixed "/osgi" segment below its configured base.
			return liferayHomePath + "/osgi" + "/" + pathSuffix;
		}

		if (patcherPath.startsWith("tools")) {
			String pathSuffix = patcherPath.substring(
				"tools".length() + 1);

			String toolsPath = Configuration.getToolsPath();

			return toolsPath + "/" + pathSuffix;
		}

		if (patcherPath.startsWith("WAR_PATH")) {
			String pathSuffix = patcherPath.substring(
				"WAR_PATH".length() + 1);

			String warPath = Configuration.getWarPath();

			return warPath + "/" + pathSuffix;
		}

		throw new InvalidPathException(patcherPath);
	}

}
