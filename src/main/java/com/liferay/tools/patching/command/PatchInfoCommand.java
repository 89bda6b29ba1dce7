/*
 * Prints a report on the product and the patches in the patch directory: installation type, build
 * number, tool version and plugins, then installed and available patches and one detail line per
 * relevant patch. It warns about installed fixes that no available patch carries. When a service
 * pack is found, it resolves the patch directory again through a DelegatingInstallation set to the
 * upgrade version and reports which current fixes the service pack would leave uncovered.
 * Incompatible and overridden patches and a help resource close the report; it returns 0, or
 * throws when the type or build number is null.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.patchset.IoUtil;
import com.liferay.tools.patching.patchset.PatchSetUtil;
import com.liferay.tools.patching.plugin.DelegatingInstallation;
import com.liferay.tools.patching.plugin.Installation;
import com.liferay.tools.patching.plugin.PatchUtil;
import com.liferay.tools.patching.plugin.PluginDescriptor;
import com.liferay.tools.patching.util.PatchStateFormatter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Provides information about the product and the available patches.
 *
 */
public class PatchInfoCommand implements Command {

	/* (non-Javadoc)
	 * @see com.liferay.tools.patching.command.Command#execute(
	 *     java.lang.String, java.lang.String[])
	 */
	public final int execute(String command, String[] args) {
		// Assigned inside the service pack condition and read again by the incompatible-patch
		// filter, where null means no service pack was found.
		Patch patch;

		logger.info("Loading product and patch information...");

		Installation installation = PatchUtil.getInstallation();

		PluginDescriptor[] plugins = installation.getPluginDescriptors();

		// load patches
		Patch[] patches = PatchSetUtil.resolvePatches(
			PatchSetUtil.loadPatchDirectory(
				PatchingConfig.getPatchDirectory(), installation),
			null);

		PatchSetUtil.installPatches(patches);

		logger.info("Product information:");

		if (installation.getType() != null) {
			logger.info(" * installation type: " + installation.getType());
		}
		else {
			// A null type or build number aborts the report with an exception instead of an exit
			// code.
			throw new NullPointerException("Problem with the product type: " +
				installation.getType());
		}

		if (installation.getName() != null) {
			logger.info(" * build number: " + installation.getName());
		}
		else {
			throw new NullPointerException("Problem with the build number: " +
				installation.getName());
		}

		logger.info(
			" * patching-tool version: " +
			PatchSetUtil.getPatchingToolVersion());

		if (plugins.length > 0) {
			logger.info(" * plugins: " + PatchUtil.join(plugins, ", "));
		}
		else {
			logger.info(" * plugins: no plugins detected");
		}

		logger.info("");

		String[] installedFixes = installation.getInstalledPatches();

		if (installedFixes.length != 0) {
			logger.info("Currently installed patches: " +
				PatchUtil.join(installedFixes, ", "));
		}
		else {
			logger.info("Currently installed patches: -");
		}

		if (patches.length > 0) {
			System.out.println();

			logger.info("Available patches: " +
				PatchUtil.join(patches, ", "));
		}

		logger.info("");

		// With no patches the report ends after the product section, with no details, service pack
		// or warning sections.
		if (patches.length == 0) {
			logger.info("There is no patch to collect info about. Please " +
				"check your 'patches' folder.");

			return 0;
		}

		logger.info("Detailed patch list: ");

		// print the details

		printPatchDetails(patches, installedFixes);

		// print the unavailable fixes

		printUnavailableFixes(installedFixes, patches);

		// service pack info

		if ((patch = PatchUtil.findServicePack(patches, installation)) != null) {
			logger.info("");
			logger.info(
				"Service pack is available: " + patch.getName());

			// Wraps the current installation with the service pack's upgrade version, so the patch
			// directory is loaded and resolved against that version.
			Installation sp = new DelegatingInstallation(
				installation, patch.getUpgradeVersion());

			Patch[] spPatches = PatchSetUtil.resolvePatches(
				PatchSetUtil.loadPatchDirectory(
					PatchingConfig.getPatchDirectory(), sp), null);

			System.out.println();

			if (spPatches.length > 0) {
				logger.info(
					"Once the service pack is installed, the following " +
					"patches would become available:");
			}

			// An empty installed list marks every line for the upgraded version as not installed.
			printPatchDetails(spPatches, new String[0]);

			System.out.println();

			printServicePackCoverage(patches, patch, spPatches);

			System.out.println();

			IoUtil.printResource("content/service-pack-info.txt");
		}

		// collect the incompatible patches

		Set<String> incompatible = new HashSet<String>();

		for (Patch availablePatch : patches) {
			// A wrong-version patch is listed unless it targets the service pack's upgrade
			// version, e.g. with a service pack upgrading to version X, a patch built for X is
			// left out.
			if (availablePatch.getState() == PatcherConstants.STATE_WRONG_VERSION &&
					(patch == null ||
					 !patch.getUpgradeVersion().equals(
						 availablePatch.getProductVersion()))) {

				// skip patches built for the service pack version
				incompatible.add(availablePatch.getId());
			}
		}

		if (incompatible.size() > 0) {
			System.out.println();

			logger.info(
				"Patches which are incompatible with with current product " +
				"version: ");

			logger.info(PatchUtil.join(incompatible.toArray(), ", "));
		}

		// The returned raw Set is turned back into a patch array for joining.
		Set overridden = PatchSetUtil.filterPatchesByState(
			patches, PatcherConstants.STATE_OVERRIDDEN);

		if (overridden.size() > 0) {
			System.out.println();

			// Singular or plural wording depending on how many patches were overridden.
			String s = "patches were";

			if (overridden.size() == 1) {
				s = "patch was";
			}

			logger.warn(
				"WARNING: the following " + s + " overridden by another " +
				"one: " +
				PatchUtil.join(
					PatchSetUtil.toPatchArray(overridden), ", "));

			logger.warn(
				"Please contact your support representative if you would " +
				"like to resolve the conflict.");
		}

		System.out.println();

		IoUtil.printResource("content/info-help.txt");

		return 0;
	}

	/**
	 * Builds one line per patch, e.g. an installed, installable patch gives "  [*" + formatted
	 * state + "] " + label + " :: Installed; Will be installed.", followed by optional description
	 * and build version segments. Upgraded and wrong-version patches get no line.
	 */
	private static void printPatchDetails(
		Patch[] patches, String[] installedFixes) {

		for (Patch patch : patches) {
			//print only non-upgraded fixes and real patches
			if (patch.isUpgraded() ||
				patch.getState() == PatcherConstants.STATE_WRONG_VERSION) {

				continue;
			}

			boolean isInstalled = PatchSetUtil.isPatchNamedIn(
				patch, installedFixes);

			StringBuilder sb = new StringBuilder(20);

			sb.append("  [");

			if (isInstalled) {
				sb.append("*");
			}
			else {
				sb.append(" ");
			}

			sb.append(PatchStateFormatter.format(patch.getState()));
			sb.append("] ");
			sb.append(patch.getLabel());
			sb.append(" :: ");

			if (isInstalled) {
				sb.append("Installed; ");
			}
			else {
				sb.append("Currently not installed; ");
			}

			// Any state other than installable prints its reason, so new states need no extra case
			// here.
			switch (patch.getState()) {
				case PatcherConstants.STATE_INSTALLABLE: {
					sb.append("Will be installed.");
					break;
				}

				default: {
					sb.append("Won't be installed: " + patch.getStateReason());
					break;
				}
			}

			if (!PatchUtil.isEmpty(patch.getDescription())) {
				sb.append(" :: ");
				sb.append(patch.getDescription());
			}

			if (!PatchUtil.isEmpty(patch.getBuildVersion())) {
				sb.append(" :: ");
				sb.append("Built for ");
				sb.append(patch.getBuildVersion());
			}

			logger.info(sb.toString());
		}
	}

	/**
	 * Warns about installed fixes that no available patch carries, e.g. installed [a, b, c]
	 * against patch ids [a, b] lists c and prints a help resource.
	 */
	private static void printUnavailableFixes(
		String[] installed, Patch[] patches) {

		String[] fixNames = PatchSetUtil.getPatchIds(patches);
		Set<String> unavailableFixes = new HashSet<String>(Arrays.asList(installed));

		for (String fixName : fixNames) {
			unavailableFixes.remove(fixName);
		}

		if (unavailableFixes.size() != 0) {
			logger.warn("WARNING: some of the currently installed fixes are " +
				"not available:");

			for (String unavailableFix : unavailableFixes) {
				logger.info("  * " + unavailableFix);
			}

			System.out.println();

			IoUtil.printResource("content/less-fix-info.txt");
		}
	}

	/**
	 * Uncovered fixes are the current patch ids minus the service pack's fix ids and the ids of
	 * patches for the upgraded version, e.g. current [a, b, c], service pack fixes [a], upgraded
	 * patches [b] leaves c. Each uncovered fix is listed with the current patches that carry it.
	 */
	private static void printServicePackCoverage(
		Patch[] patches, Patch servicePack, Patch[] spPatches) {

		String[] fixNames = PatchSetUtil.getPatchIds(patches);
		String[] spFixNames = servicePack.getFixIds();
		String[] spPatchNames = PatchSetUtil.getPatchIds(spPatches);
		Set<String> uncoveredFixes = new HashSet<String>(Arrays.asList(fixNames));

		for (String fixName : spFixNames) {
			uncoveredFixes.remove(fixName);
		}

		for (String fixName : spPatchNames) {
			uncoveredFixes.remove(fixName);
		}

		if (uncoveredFixes.size() == 0) {
			logger.info("The new Service Pack contains all of the patches " +
				"which are available for the current version. It's safe to " +
				"install the service pack.");
		} else {
			logger.info("Issues not resolved by the service pack:");

			for (String uncoveredFix : uncoveredFixes) {
				logger.info("  * " + uncoveredFix + " (originally fixed by " +
					PatchUtil.join(
						PatchSetUtil.getPatchesByFixId(uncoveredFix, patches),
						", ") + ")");
			}
		}
	}

	private static Logger logger = Logger.getLogger(PatchInfoCommand.class);
}
