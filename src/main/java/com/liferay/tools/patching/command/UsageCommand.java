/*
 * Prints the bundled usage text and returns exit code 0.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.patchset.IoUtil;

public class UsageCommand implements Command {

	public final int execute(String profileName, String[] args) {
		IoUtil.printContent("content/usage.txt");

		return 0;
	}
}
