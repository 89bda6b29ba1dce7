/*
 * Upgrades the product with the service pack found among the available patches, then installs the
 * patches that become valid for the upgraded version. After the same server status check as plain
 * install, it rolls back the current installation, exports the service pack path, installs the
 * service pack and exports a collection built from null. It then reloads the installation,
 * resolves the patch directory again against it and installs the valid patches. Plugin descriptors
 * are rebuilt last for plugin-aware installations; the result is 1 when no service pack exists or
 * the server is running, otherwise 0.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatchCollection;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.patchset.IoUtil;
import com.liferay.tools.patching.patchset.PatchSetUtil;
import com.liferay.tools.patching.patchset.ServerStatus;
import com.liferay.tools.patching.plugin.Installation;
import com.liferay.tools.patching.plugin.PatchUtil;
import com.liferay.tools.patching.plugin.PluginAwareInstallation;
import com.liferay.tools.patching.plugin.PluginDependency;

import org.apache.log4j.Logger;

/**
 * Installs the available service pack and the additional patches.
 *
 */
public class ServicePackInstallCommand implements Command {

	/* (non-Javadoc)
	 * @see com.liferay.tools.patching.command.Command#execute(
	 *     java.lang.String, java.lang.String[])
	 */
	public final int execute(String command, String[] args) {
		if (ServerStatus.hasStatusScript()) {
			// check if the server is running before the installation
			logger.info("Checking server status.");

			if (ServerStatus.isServerDown()) {
				logger.info("Server is down, installation continues.");
			}
			else {
				logger.info("Installation is cancelled.");

				return 1;
			}
		}

		Installation current = PatchUtil.getInstallation();

		// load available patches
		Patch[] patches = PatchSetUtil.resolvePatches(
			PatchSetUtil.loadPatchDirectory(
				PatchingConfig.getPatchDirectory(), current), null);

		// load service pack
		Patch servicePack = PatchUtil.findServicePack(patches, current);

		// Without a service pack for the current version nothing is rolled back or installed.
		if (servicePack == null) {
			logger.error("No Service Pack is available for the current " +
				"product version.");

			return 1;
		}
		else {
			// revert the current installation to the pure version

			logger.info("Revering product to the original " +
				current.getName() + " version...");

			Patch[] installed = new Patch[] {servicePack};

			PatchSetUtil.installPatches(installed);

			current.rollback();

			logger.info("Installing the Service Pack...");

			IoUtil.exportPatchCollection(
				new PatchCollection(
					PatchSetUtil.getPatchPaths(
						new Patch[] {servicePack}, false)));

			current.install(installed);

			// Exports a collection built from null once the service pack is in; the additional
			// patches below are installed without a new export.
			IoUtil.exportPatchCollection(new PatchCollection(null));

			// reload the installation architecture
			PatchUtil.reloadInstallation();

			// locate and install extra patches

			Installation upgradedInstallation = PatchUtil.getInstallation();

			// Patches are resolved again against the reloaded installation, so their states
			// reflect the upgraded version and the earlier list is dropped.
			patches = PatchSetUtil.resolvePatches(
				PatchSetUtil.loadPatchDirectory(
					PatchingConfig.getPatchDirectory(), upgradedInstallation),
				null);

			// Only valid patches are installed; when none remain, the service pack alone is
			// applied.
			patches = PatchSetUtil.getValidPatches(patches);

			if (patches.length > 0) {
				logger.info("Installing additional patches...");

				upgradedInstallation.install(patches);
			}

			// Descriptors are rebuilt through the installation object taken before the reload, not
			// through upgradedInstallation.
			if (current instanceof PluginAwareInstallation) {
				// rebuild the plugin descriptors
				PluginDependency[] deps =
					PatchUtil.getPluginDependencies(current);

				((PluginAwareInstallation)current).rebuildPluginDescriptors(
					deps);
			}
		}

		logger.info("The Service Pack installation was successful.");
		return 0;
	}

	private static Logger logger =
		Logger.getLogger(ServicePackInstallCommand.class);

}
