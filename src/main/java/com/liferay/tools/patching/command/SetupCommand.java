/*
 * Resets the installer configuration of a binary installation. Any other installation type returns
 * 1 without changes, as does a failed reset; success returns 0.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.plugin.BinaryInstallation;
import com.liferay.tools.patching.plugin.Installation;
import com.liferay.tools.patching.plugin.PatchUtil;

import org.apache.log4j.Logger;

public class SetupCommand implements Command {

	@SuppressWarnings("rawtypes")
	public final int execute(String profileName, String[] args) {
		logger.debug("Loading product and patch information...");

		Installation installation = PatchUtil.getInstaller();

		if (!(installation instanceof BinaryInstallation)) {
			logger.error(
				"The configuration does not point to a binary installation. " +
					"It's not necessary to run setup on source folders.");

			return 1;
		}

		BinaryInstallation binaryInstallation =
			(BinaryInstallation) installation;

		// Any exception from resetInstaller becomes exit code 1 with a generic error; the
		// exception itself is logged only when debug logging is on.
		try {
			binaryInstallation.resetInstaller();
		} catch (Exception e) {
			logger.error(
				"Updating the properties file was unsuccessful. Please" +
					" check the log files for more information.");

			if (logger.isDebugEnabled()) {
				logger.debug(e);
			}

			return 1;
		}

		logger.info(
				"Configuration was updated in the portal. Setup was successful.");

		return 0;
	}

	private static Logger logger = Logger.getLogger(SetupCommand.class);

}
