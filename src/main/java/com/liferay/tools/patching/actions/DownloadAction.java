/*
 * Downloads one named hotfix on a stopped server unless a patch by that name is already found for
 * the product. Returns 0 when it is present or downloaded, 1 otherwise.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.patch.Patch;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import org.apache.log4j.Logger;

public class DownloadAction extends CheckServerIsDownAction {

	@Override
	public int runIfServerIsDown(Command command) {
		String[] arguments = command.getParameters();

		// With no argument, or more than one, nothing is downloaded and 1 is returned.
		if (arguments.length == 0) {
			_log.error("Hotfix name is required in hotfix-1234 format");

			return 1;
		}
		else if (arguments.length == 1) {
			// The name must match the hotfix-1234 form before any lookup is made.
			if (!PatchUtil.validateHotfixShortName(arguments[0])) {
				_log.error(
					"Hotfix name should be specified following the " +
						"\"hotfix-1234\" format");

				return 1;
			}

			Patch remoteFix =
				PatchUtil.findPatch(ProductUtil.getProduct(), arguments[0]);

			// A found patch counts as already downloaded, so nothing is fetched and 0 is returned.
			if (remoteFix != null) {
				_log.info("Hotfix was already downloaded");

				return 0;
			}

			_log.info("Downloading hotfix...");

			boolean downloaded = PatchUtil.downloadPatch(arguments[0]);

			// A failed download is not logged here, only reported as exit code 1.
			if (!downloaded) {
				return 1;
			}
		}
		else {
			_log.error("Inadequate argument(s) for the download command");

			return 1;
		}

		_log.info("Download complete");

		return 0;
	}

	private static final Logger _log =
		Logger.getLogger(DownloadAction.class);

}
