/*
 * Prints a read-only report of the product and tool versions, the installed patch, and the patches
 * found in the configured patches folder with each one's status. When a patch would be installed,
 * it also warns about fixed issues that patch would drop. Once configuration is present it returns
 * 0 in every case.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.kernel.StringBundler;
import com.liferay.tools.patching.patch.Patch;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.TimeUtil;

import org.apache.log4j.Logger;

public class InfoAction implements PatchingAction {

	@Override
	public int run(Command command) {

		Configuration.failIfNotConfigured();

		_log.debug("Loading product and patch information...");

		Product product = ProductUtil.getProduct();

		Patch[] remotePatches =
			PatchUtil.getAvailablePatches(
				Configuration.getPatchesFolder(), product);

		_log.info("Product information:");
		_printProductInformation(product);

		String installedPatch = product.getInstalledPatch();

		_printCurrentlyInstalledPatch(installedPatch);
		_printAvailablePatches(remotePatches);

		// With no patches the report stops after the product and installed-patch lines.
		if (remotePatches.length == 0) {
			_log.info("There is no patch in the 'patches' directory");
			return 0;
		}

		_log.info("Detailed patch list: ");
		_listAvailablePatches(remotePatches, installedPatch);

		// The regression warning only applies when some patch is chosen for installation.
		Patch installablePatch = PatchUtil.getPatchToInstall(remotePatches);

		if (installablePatch != null) {
			_printNotFixedIssues(product.getFixedIssues(), installablePatch);
		}

		return 0;
	}

	private void _listAvailablePatches(Patch[] remotePatches, String installedPatch) {

		for (Patch patch : remotePatches) {
			boolean installed = PatchUtil.isPatchInstalled(
				patch, installedPatch);

			// Each line reads like "  [*S] patch :: Installed; Will be installed.", where * marks
			// the installed patch and S is the status short name; 20 is only the initial capacity.
			StringBundler output = new StringBundler(20);

			output.append("  [");

			if (installed) {
				output.append("*");
			}
			else {
				output.append(" ");
			}

			int status = patch.getStatus();

			output.append(PatcherConstants.getStateShortName(status));

			output.append("] ");

			output.append(patch);

			output.append(" :: ");

			if (installed) {
				output.append("Installed; ");
			}
			else {
				output.append("Currently not installed; ");
			}

			// Only STATE_INSTALLABLE prints "Will be installed."; every other status prints the
			// patch's own status message as the reason.
			switch (status) {
				case PatcherConstants.STATE_INSTALLABLE:
					output.append("Will be installed.");
					break;

				default:
					output.append(
						"Won't be installed: " + patch.getStatusMessage());
			}

			_log.info(output.toString());
		}
	}

	private void _printAvailablePatches(Patch[] remotePatches) {
		if (remotePatches.length > 0) {
			_log.info(
				"Available patches: " + StringUtil.merge(remotePatches, ", "));

			_log.info("");
		}
	}

	private void _printCurrentlyInstalledPatch(String installedPatch) {
		// When StringUtil.isNull holds, a dash is printed in place of a patch name.
		if (!StringUtil.isNull(installedPatch)) {
			_log.info("Currently installed patch: " + installedPatch);
		}
		else {
			_log.info("Currently installed patch: -");
		}

		_log.info("");
	}

	private void _printNotFixedIssues(String[] currentFixes, Patch nextFix) {
		String[] notAvailableFixes =
			PatchUtil.getRegressions(currentFixes, nextFix);

		// Each string from getRegressions is listed under one warning; an empty result prints
		// nothing.
		if (notAvailableFixes.length != 0) {
			_log.warn(
				"WARNING: some of the currently installed fixes are not " +
					"available:");

			for (String notAvailableFix : notAvailableFixes) {
				_log.info("  * " + notAvailableFix);
			}
		}
	}

	private void _printProductInformation(Product product) {
		_log.info("  * DXP version: " + product.getHumanVersion());

		_log.info(
			"  * Patching Tool version: " +
				PatchUtil.getPatchingToolVersionDisplayNameManifestAttribute());

		_log.info("  * Time: " + TimeUtil.getCurrentTimeAsISO());
		_log.info("");
	}

	private static Logger _log = Logger.getLogger(InfoAction.class);
}
