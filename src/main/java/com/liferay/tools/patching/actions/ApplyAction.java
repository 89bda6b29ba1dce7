/*
 * Implements the apply command, which installs one singular patch into a separated binary product
 * while the server is down. The checks run in a fixed order, and the first one that fails logs an
 * error and returns 1. Once all pass, the full-file replacements are set and the patch is
 * verified, then applied, and the command returns 0.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatchRequirement;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import org.apache.log4j.Logger;

public class ApplyAction extends CheckServerIsDownAction {

	@Override
	public int runIfServerIsDown(Command command) throws Exception {
		Product product = ProductUtil.getProduct();

		if (!ProductUtil.isBinaryProduct()) {
			_log.error(
				"Only binary products can be patched with the 'apply' " +
					"command.");

			return 1;
		}

		// The cast relies on the isBinaryProduct check just above.
		BinaryProduct binaryProduct = (BinaryProduct)product;

		ProductUtil.validateRestoreOption();

		if (!binaryProduct.isSeparated()) {
			_log.error(
				"Patching information is available, please remove patching " +
					"files before running the apply command.");
			_log.error(
				"For more information, please run Patching Tool with 'help " +
					"separate'.");

			return 1;
		}

		// Exactly one parameter is accepted, and it is taken as the patch to load.
		if (command.getParameters().length != 1) {
			_log.error(
				"The apply command requires exactly one parameter. Please " +
					"run Patching Tool with the 'help apply' parameters.");

			return 1;
		}

		Patch patch = new Patch(command.getParameters()[0]);

		if (!patch.isSingular()) {
			_log.error(
				"This patch cannot be installed using the apply command. " +
					"Please use the install command.");

			return 1;
		}

		PatchRequirement[] requirements = patch.getRequirementArray();

		// Each requirement is tested against the installed patches, and the first unmet one stops
		// the command.
		for (PatchRequirement requirement : requirements) {
			if (!requirement.checkApplyRequirement(
					product.getInstalledPatches())) {

				_log.error(
					"Installation requirements were not met to apply the " +
						"patch: " + requirement + ".");

				return 1;
			}
		}

		// The replacements are stored statically on PTFile and are computed from this patch alone,
		// before verify and applyPatch run.
		PTFile.setFullFileReplacements(
			PatchUtil.getFullFileReplacements(new Patch[] {patch}, true));

		patch.verify(product.getProductType());

		binaryProduct.applyPatch(patch);

		return 0;
	}

	private static Logger _log = Logger.getLogger(InstallAction.class);

}
