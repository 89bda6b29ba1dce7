/*
 * Install action that passes run straight to InstallAction without changes.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;

public class AgentInstallAction extends InstallAction {

	@Override
	public int run(Command command) {
		return super.run(command);
	}

}
