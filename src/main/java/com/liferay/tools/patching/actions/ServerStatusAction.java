/*
 * Reports whether the server is down using the configured status script. Exit code 0 means down; 1
 * means the script is not configured or the server is running, and the running case logs nothing.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.util.ServerStatusUtil;

import org.apache.log4j.Logger;

public class ServerStatusAction implements PatchingAction {

	@Override
	public int run(Command command) {
		Configuration.failIfNotConfigured();

		if (!ServerStatusUtil.isConfigured()) {

			_log.error(
				"Please set the server.status.script in the " +
					command.getProfile() + ".properties file to " +
					"make this function work");

			return 1;
		}

		if (ServerStatusUtil.isServerDown()) {
			_log.info("Server is not running");

			return 0;
		}

		return 1;
	}

	private static Logger _log =
		Logger.getLogger(ServerStatusAction.class);
}
