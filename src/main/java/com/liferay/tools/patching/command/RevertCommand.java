/*
 * Reverts the patched installation to its unpatched files. If a server status script is configured
 * and does not report the server down, it stops with exit code 1. Otherwise it reads plugin
 * dependencies, rolls back, and for binary installations also reverts plugins, returning 0.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.patchset.ServerStatus;
import com.liferay.tools.patching.plugin.BinaryInstallation;
import com.liferay.tools.patching.plugin.Installation;
import com.liferay.tools.patching.plugin.PatchUtil;
import com.liferay.tools.patching.plugin.PluginDependency;

import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class RevertCommand implements Command {

	public final int execute(String profileName, String[] args) {

		// check server status

		if (ServerStatus.hasStatusScript()) {
			logger.info("Checking server status.");

			// The check runs only when a status script exists; without one the revert proceeds
			// without knowing the server state.
			if (!ServerStatus.isServerDown()) {
				logger.info("Reverting is cancelled.");

				return 1;
			} else {
				logger.info("Server is down, revert process continues.");
			}
		}

		Installation installation = PatchUtil.getInstaller();

		// Dependencies are read before any rollback runs, and the same array is handed to
		// revertPlugins at the end.
		PluginDependency[] dependencies =
			PatchUtil.readPluginDependencies(installation);

		// With --force as the first argument, a failing rollback is only logged and forceRevert
		// runs anyway. Without it, an exception from rollback leaves execute uncaught, so the
		// plugin revert and success message are skipped.
		if (args.length > 0 && "--force".equals(args[0])) {
			logger.info("Overwriting portal files with the original ones.");

			try {
				installation.rollback();
			} catch (Exception e) {
				logger.warn(
					"There was a problem during normal revert: " +
						e.getMessage() + ".");
				logger.warn("Continuing with the forced rollback.");

				if (logger.isDebugEnabled()) {
					logger.debug(e);
				}
			}

			installation.forceRevert();
		} else {
			installation.rollback();
		}

		// Plugin reverting applies only to BinaryInstallation; other installations get just the
		// file rollback.
		if (installation instanceof BinaryInstallation) {
			((BinaryInstallation) installation).revertPlugins(dependencies);
		}

		logger.info(
			"Revert has been executed successfully. There is no patch " +
				"installed on the system.");

		return 0;
	}

	private static Logger logger = Logger.getLogger(RevertCommand.class);

}
