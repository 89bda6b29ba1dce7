/*
 * Logs the tool version from PatchSetUtil.readPatchingToolVersion at info level and returns exit
 * code 0.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.patchset.PatchSetUtil;

import org.apache.log4j.Logger;

public class VersionCommand implements Command {

	public final int execute(String profileName, String[] args) {
		logger.info(
			"Patching-tool version: "
				+ PatchSetUtil.readPatchingToolVersion());

		return 0;
	}

	private static Logger logger = Logger.getLogger(VersionCommand.class);

}
