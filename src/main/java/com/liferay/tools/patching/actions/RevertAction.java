/*
 * Removes all installed patches once the server is confirmed down, then records a null patch level
 * in the patch history to mark that none is installed. Returns 0; revert failures are rethrown
 * unchecked through @SneakyThrows.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class RevertAction extends CheckServerIsDownAction {

	@Override
	@SneakyThrows
	public int runIfServerIsDown(Command command) {
		Product product = ProductUtil.getProduct();

		product.revertPatches();

		PatchUtil.logPatchLevel(null, product.getPatchHistoryFilePath());

		_log.info("Revert has been executed successfully. " +
			"There is no patch installed on the system.");

		return 0;
	}

	private static Logger _log = Logger.getLogger(RevertAction.class);
}
