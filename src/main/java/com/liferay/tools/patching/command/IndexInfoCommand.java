/*
 * Loads the installation and every patch from the configured patch directory, resolved with no
 * selection, and prints a fixed header resource. It then logs the contents of
 * indexes/add.indexes.sql from each patch in the installable state; patches in any other state are
 * skipped even when they carry that file. A closing line reports when no patch added indexes, and
 * the command returns 0 whenever it completes.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.patchset.IoUtil;
import com.liferay.tools.patching.patchset.PatchSetUtil;
import com.liferay.tools.patching.plugin.Installation;
import com.liferay.tools.patching.plugin.PatchUtil;

import de.schlichtherle.io.File;

import org.apache.log4j.Logger;

/**
 * Prints the database indexes added by the available patches.
 *
 */
public class IndexInfoCommand implements Command {

	/* (non-Javadoc)
	 * @see com.liferay.tools.patching.command.Command#execute(
	 *     java.lang.String, java.lang.String[])
	 */
	public final int execute(String command, String[] args) {
		logger.debug("Loading product and patch information...");

		// load the installation
		Installation product = PatchUtil.getInstallation();

		// load the patches
		Patch[] patches = PatchSetUtil.resolvePatches(
			PatchSetUtil.loadPatchDirectory(
				PatchingConfig.getPatchDirectory(), product),
			null);
		// Set by the first patch whose index file exists, so the fallback message appears only
		// when nothing was printed.
		boolean addedIndex = false;

		IoUtil.printResource("content/index-info-header.txt");

		for (Patch patch : patches) {
			if (patch.getState() == PatcherConstants.STATE_INSTALLABLE) {
				File addIndexFile = patch.getFile("indexes/add.indexes.sql");

				if (addIndexFile.exists()) {
					addedIndex = true;

					logger.info("# " + patch.getName() + ":");
					String content = IoUtil.readContent(addIndexFile);
					logger.info(content);
				}
			}
		}

		if (!addedIndex) {
			logger.info("# There were no indexes added by the available " +
				"patches.");
		}

		return 0;
	}

	private static Logger logger = Logger.getLogger(IndexInfoCommand.class);
}
