package com.liferay.tools.patching.command;

import com.liferay.tools.patching.patchset.BootPatchSet;

/**
 * Install command which sets the boot patch set mode before installing the
 * patches.
 *
 */
public class InstallCommandWrapper extends InstallCommand {

	/* (non-Javadoc)
	 * @see com.liferay.tools.patching.command.Command#execute(
	 *     java.lang.String, java.lang.String[])
	 */
	@Override
	public final int execute(String command, String[] args) {
		// The mode is set statically on BootPatchSet before delegating, so it stays in effect for
		// the rest of the run, not only for this call.
		BootPatchSet.setMode(1);

		return super.execute(command, args);
	}
}
