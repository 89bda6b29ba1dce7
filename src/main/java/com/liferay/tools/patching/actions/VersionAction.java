/*
 * Logs the tool version from the manifest, preferring the display-name attribute and falling back
 * to the plain version attribute when that equals "Not available"; returns 0.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.util.PatchUtil;

import org.apache.log4j.Logger;

public class VersionAction implements PatchingAction {

	@Override
	public int run(Command command) {
		String versionDisplayName = PatchUtil.getPatchingToolVersionDisplayNameManifestAttribute();

		if (versionDisplayName.equals("Not available")) {
			// String.valueOf prints a null version as "null".
			versionDisplayName = String.valueOf(PatchUtil.getPatchingToolVersionManifestAttribute());
		}

		_log.info("Patching-tool version: " + versionDisplayName);

		return 0;
	}

	private static Logger _log = Logger.getLogger(VersionAction.class);

}
