/*
 * Reports server state through the configured status script: exit code 0 when the server is down,
 * 1 when no script is configured or the server is not down.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.patchset.ServerStatus;

import org.apache.log4j.Logger;

public class ServerConfig implements Command {

	public final int execute(String profileName, String[] args) {

		if (!ServerStatus.hasStatusScript()) {
			logger.error(
				"Please set the server.status.script in the "
					+ profileName + ".properties file "
					+ "to make this function work.");

			return 1;
		}

		if (ServerStatus.isServerDown()) {
			logger.info("Server is not running.");

			return 0;
		} else {
			return 1;
		}

	}

	private static Logger logger = Logger.getLogger(ServerConfig.class);

}
