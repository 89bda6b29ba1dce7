/*
 * Installs the patches found in the patch directory, optionally limited to names given on the
 * command line. If a status script exists it refuses to run while the server is up. It then
 * resolves the patches, keeps the valid ones and, unless "-force" is the first argument, stops
 * when nothing new would be installed or when installed fixes would be reverted. Installing rolls
 * the product back, exports the patch paths, installs the valid patches and, for plugin-aware
 * installations, rebuilds plugin descriptors. It returns 0 on success or when there is nothing to
 * do, 1 when it refuses.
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

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Installs the available patches.
 *
 */
public class InstallCommand implements Command {

	/* (non-Javadoc)
	 * @see com.liferay.tools.patching.command.Command#execute(
	 *     java.lang.String, java.lang.String[])
	 */
	public int execute(String command, String[] args) {
		// Without a status script the server state is not checked and installation goes ahead.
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

		Installation product = PatchUtil.getInstallation();

		String[] patches = null;
		boolean force = false;

		if (args.length > 0) {
			// handle force mode

			if (args[0].equals("-force")) {
				force = true;

				// "-force" is only recognized as the first argument; it is stripped so everything
				// after it is read as patch names.
				String[] remainingArgs = new String[args.length - 1];

				System.arraycopy(args, 1, remainingArgs, 0, args.length - 1);

				args = remainingArgs;
			}

			if (args.length > 0) {
				// Joining with commas, dropping spaces and collapsing doubled commas accepts both
				// forms, e.g. args ["hotfix-1,", "hotfix-2"] join to "hotfix-1,,hotfix-2" and
				// split into ["hotfix-1", "hotfix-2"].
				String patchList = PatchUtil.join(args, ",");

				patchList = patchList.replaceAll(" ", "");
				patchList = patchList.replaceAll(",,", ",");

				patches = patchList.split(",");
			}
		}

		// load the available patches
		Patch[] validPatches = PatchSetUtil.getValidPatches(
			PatchSetUtil.resolvePatches(
				PatchSetUtil.loadPatchDirectory(
					PatchingConfig.getPatchDirectory(), product), patches));

		PatchSetUtil.installPatches(validPatches);

		// When names were given, fewer valid patches than names means some were rejected; the
		// command stops with 1 and lists the ones that would pass.
		if (patches != null && validPatches.length < patches.length) {
			String validPatchList = PatchUtil.join(validPatches, ", ");

			logger.error("The selected patches cannot be installed due to " +
				"some restrictions, please check the info output for more " +
				"information.");
			logger.info("These patches could be installed from the specified " +
				"list: '" + validPatchList + "'");

			return 1;
		}

		boolean install = false;

		if (!force) {
			String[] installedPatches = product.getInstalledPatches();

			// binarySearch below needs the array sorted, or its result is undefined.
			Arrays.sort(installedPatches);

			// Equal counts with every valid id already installed means no change; any count
			// difference installs, including a shrink, e.g. installed [a, b] with valid [a] rolls
			// back and reinstalls only a.
			if (validPatches.length == installedPatches.length) {
				for (Patch patch : validPatches) {
					if (Arrays.binarySearch(
							installedPatches, patch.getId()) < 0) {

						// there is a new fix
						install = true;

						break;
					}
				}
			}
			else {
				install = true;
			}

			if (!install) {
				if (installedPatches.length == 0) {
					logger.info("There's no patch available for install.");
				}
				else {
					logger.info("The system already has the available " +
						"patches installed (" +
						PatchUtil.join(installedPatches, ", ") + ").");
				}

				return 0;
			}

			// warn users if they want to run install with "lower fixes"
			if (!PatchSetUtil.containsAll(
					product.getInstalledFixes(),
					PatchSetUtil.getPatchIds(validPatches))) {

				logger.info("Running install would revert some of the " +
					"previous fixes.");
				logger.info("Installation process is stopped.");

				System.out.println();

				IoUtil.printResource("content/less-fix.txt");

				return 1;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Reverting previous patches before installing");
		}

		// Rollback comes first so the install starts from the unpatched product; with no valid
		// patches the result is the reverted product, as the final log reports.
		product.rollback();

		if (logger.isDebugEnabled()) {
			logger.debug("Reverting done, installing patches.");
		}

		// export patch execution paths
		IoUtil.exportPatchCollection(new PatchCollection(
			PatchSetUtil.getPatchPaths(validPatches, true)));

		product.install(validPatches);

		if (product instanceof PluginAwareInstallation) {

			// list of plugin archives to rebuild their descriptor files

			PluginDependency[] deps = PatchUtil.getPluginDependencies(product);

			((PluginAwareInstallation)product).rebuildPluginDescriptors(deps);
		}

		// The message is chosen by count, so a run with no valid patches still ends with 0.
		if (validPatches.length == 0) {
			logger.info("0 patch was available, the product is " +
				"successfully reverted to default state.");
		}
		else if (validPatches.length == 1) {
			logger.info("The installation was successful. One patch is " +
				"installed on the system.");
		}
		else {
			logger.info("The installation was successful. " +
				validPatches.length + " patches are installed on " +
				"the system.");
		}

		return 0;
	}

	private static Logger logger = Logger.getLogger(InstallCommand.class);

}
