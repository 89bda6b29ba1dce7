/*
 * Installs one patch on a stopped server: the one named on the command line, downloading it if
 * absent, or with no argument the installable patch chosen from the patches folder. Unless -force
 * is given, it stops when that patch is already installed or would drop fixed issues. Previous
 * patches are always reverted first, and the new level is recorded in the patch history. Exit
 * codes are 0 for success, 1 for bad input, a failed download or regressions, and 2 for failed
 * deployment validation.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.exceptions.DeploymentValidationException;
import com.liferay.tools.patching.patch.Patch;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class InstallAction extends CheckServerIsDownAction {

	@Override
	@SneakyThrows
	public int runIfServerIsDown(Command command) {
		String[] keywords =
			new String[] {"-force", "-validation=no-fail", "-validation=off"};

		// Registered on the command before any keyword or parameter is read from it.
		command.setReservedKeywords(keywords);

		long startTime = System.currentTimeMillis();

		if (command.isSetKeyword("-force")) {
			_force = true;
		}

		Patch patchToInstall = null;

		String[] arguments = command.getParameters();
		Product product = ProductUtil.getProduct();

		if (arguments.length == 0) {
			Patch[] remotePatches =
				PatchUtil.getAvailablePatches(
					Configuration.getPatchesFolder(), product);

			// May be null when nothing is installable, which leads to a plain revert further down.
			patchToInstall = PatchUtil.getPatchToInstall(remotePatches);
		}
		else if (arguments.length == 1) {

			if (!PatchUtil.validateHotfixShortName(arguments[0])) {
				_log.error(
					"Hotfix name should be specified following the " +
						"\"hotfix-1234\" pattern");

				return 1;
			}

			Patch fixToInstall =
				PatchUtil.findPatch(product, arguments[0]);

			if (fixToInstall == null) {
				_log.info("Downloading hotfix...");

				boolean downloaded = PatchUtil.downloadPatch(arguments[0]);

				if (!downloaded) {
					return 1;
				}
			}

			// Looked up again because a download just added it; a hotfix that still cannot be
			// loaded stops the install.
			patchToInstall = PatchUtil.findPatch(product, arguments[0]);

			if (patchToInstall == null) {
				_log.error("The hotfix " + arguments[0] + " could not be loaded");

				return 1;
			}
		}
		else {
			_log.error("Inadequate argument(s) for the install command");
			_log.info("Please run 'help install' command for the usage");

			return 1;
		}

		if (patchToInstall != null) {
			// verify runs even with -force; only the two checks below are skipped.
			patchToInstall.verify();

			if (!_force) {
				if (product.isInstalled(patchToInstall)) {
					_log.info(
						"The system already has " + patchToInstall +
							" installed");
					return 0;
				}

				String[] regressions =
					PatchUtil.getRegressions(
						product.getFixedIssues(), patchToInstall);

				if (regressions.length > 0) {
					_log.info(
						"Running install would revert some of the previous " +
							"fixes");
					_log.info("Installation process is stopped");

					System.out.println();
					FileUtil.printFile("content/less-fix.txt");

					return 1;
				}
			}
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Reverting previous patches before installing...");
		}

		if (patchToInstall == null) {
			_log.info(
				"No patch is available, DXP is being reverted to the default " +
					"state...");
		}
		else {
			_log.info("Installing " + patchToInstall + "...");
		}

		// Reverting first means installPatch starts from the unpatched product; it is called even
		// when patchToInstall is null.
		product.revertPatches();

		if (_log.isDebugEnabled()) {
			_log.debug("Reverting done, installing patch...");
		}

		try {
			product.installPatch(patchToInstall);
		}
		catch (DeploymentValidationException ex) {
			// No history entry is written on this path, since logPatchLevel is only reached after
			// a successful install.
			_log.error(
				"Deployment validation returned with failure. Restored the " +
					"previous patch level.");

			_log.info("Please review the logs for more information");

			return 2;
		}

		PatchUtil.logPatchLevel(
			patchToInstall, product.getPatchHistoryFilePath());

		long elapsedTime = System.currentTimeMillis() - startTime;

		// Milliseconds become seconds as a double, e.g. 2500 ms gives 2.5.
		double elapsedSeconds = 1.0D * elapsedTime / 1000.0D;

		if (patchToInstall == null) {
			_log.info(
				"Success in " + elapsedSeconds + " seconds. " +
					"The product is successfully reverted.");
		}
		else {
			_log.info(
				"Success in " + elapsedSeconds + " seconds. " +
					patchToInstall + " is installed on the system.");
		}

		return 0;
	}

	private static final Logger _log =
		Logger.getLogger(InstallAction.class);

	private boolean _force;
}
