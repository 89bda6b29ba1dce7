/*
 * Refreshes plugin libraries of a binary installation. It first refuses to run (exit 1) when a
 * configured status script does not report the server down, then rejects non-binary installations
 * with exit 1. Dependencies are read and passed to updatePlugins. A hint is printed when
 * auto.update.plugins is not set.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.patchset.IoUtil;
import com.liferay.tools.patching.patchset.ServerStatus;
import com.liferay.tools.patching.plugin.BinaryInstallation;
import com.liferay.tools.patching.plugin.Installation;
import com.liferay.tools.patching.plugin.PatchUtil;
import com.liferay.tools.patching.plugin.PluginDependency;

import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class UpdatePluginsCommand implements Command {

	public final int execute(String profileName, String[] args) {

		// check server status

		if (ServerStatus.hasStatusScript()) {
			logger.info("Checking server status.");

			if (!ServerStatus.isServerDown()) {
				logger.info("Installation is cancelled.");

				return 1;
			} else {
				logger.info("Server is down, installation continues.");
			}
		}

		Installation installation = PatchUtil.getInstaller();

		if (!(installation instanceof BinaryInstallation)) {
			logger.info(
				"You can only run the update-plugins action on binary" +
					" products.");

			return 1;
		}

		BinaryInstallation binaryInstallation =
			(BinaryInstallation) installation;

		PluginDependency[] dependencies =
			PatchUtil.readPluginDependencies(binaryInstallation);

		// The dependencies come from the same binaryInstallation they are applied to; false is
		// passed through as updatePlugins' second argument.
		binaryInstallation.updatePlugins(dependencies, false);

		logger.info("The plugin libraries had been updated.");

		String autoUpdatePlugins =
			PatchingConfig.getProperty("auto.update.plugins", "");

		// getProperty trims, so a key that is absent or holds only whitespace yields "" here and
		// the hint file is printed after a blank line.
		if ("".equals(autoUpdatePlugins)) {
			System.out.println();

			IoUtil.printContent("content/update-plugins-hint.txt");
		}

		return 0;
	}

	private static Logger logger =
		Logger.getLogger(UpdatePluginsCommand.class);

}
