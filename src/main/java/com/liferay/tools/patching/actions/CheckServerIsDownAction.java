/*
 * Base for actions that must not run while the server is up. run requires configuration, returns 1
 * if a configured status check finds the server running, and otherwise hands over to
 * runIfServerIsDown.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.util.ServerStatusUtil;

import org.apache.log4j.Logger;

public abstract class CheckServerIsDownAction implements PatchingAction {

	@Override
	public int run(Command command) {

		Configuration.failIfNotConfigured();

		// Without a configured status script no check is made and the subclass runs directly.
		if (ServerStatusUtil.isConfigured()) {
			_log.info("Checking server status");

			if (!ServerStatusUtil.isServerDown()) {
				_log.info(
					"Server is running, please stop it before running");

				return 1;
			}

			_log.info("Server is down, process continues");
		}

		return runIfServerIsDown(command);
	}

	public abstract int runIfServerIsDown(Command command);

	private static Logger _log =
		Logger.getLogger(CheckServerIsDownAction.class);
}
