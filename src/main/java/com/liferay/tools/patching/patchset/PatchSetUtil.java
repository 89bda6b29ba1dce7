/*
 * Loads patch files from a directory into Patch objects ordered by PatchComparator, gives each one
 * a state through a chain of marking passes, and answers queries over those states. readPatches
 * builds the sorted array and marks obsolete patches, wrong versions, undeployed plugins and
 * tunnel-web needs. resolvePatches then narrows the installable set and repeats its checks until a
 * pass changes nothing. All state lives on the Patch objects, so later calls see what earlier
 * passes set, and resolvePatches relies on the marks set during loading. installPatches applies
 * the files of installable patches and then installs each patch, while the tool version is read
 * lazily from a jar manifest.
 */
package com.liferay.tools.patching.patchset;

import com.liferay.tools.patching.PatchCollection;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.IncompleteDependencyException;
import com.liferay.tools.patching.PatchInstallException;
import com.liferay.tools.patching.PatchingException;
import com.liferay.tools.patching.Requirement;
import com.liferay.tools.patching.comparator.PatchComparator;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.filter.PatchFileFilter;
import com.liferay.tools.patching.plugin.Installation;
import com.liferay.tools.patching.plugin.PatchUtil;
import com.liferay.tools.patching.plugin.PluginDependency;
import com.liferay.tools.patching.plugin.PluginDescriptor;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class PatchSetUtil {

	/**
	 * Finds all patches in the given directory and returns an array of
	 * patches samples.<BR>
	 * The given Installation is used to check if specific plugins are deployed,
	 * versions matches, etc. Then it would be possible to check the compatibility
	 * of the specific patches with the installation.
	 *
	 * @param patchDirPath The directory with patches.
	 * @param installation The source for property files, version etc.
	 * @return	An array of patches in the given directory, sorted with the
	 * 			PatchComparator.
	 */
	public static Patch[] loadPatchDirectory(String patchDirPath, Installation installation) {
		File patchDirFile = new File(patchDirPath);
		// The directory must exist, be a directory and be readable; otherwise a
		// ConfigurationException stops loading instead of returning an empty array.
		if (!patchDirFile.exists()
				|| !patchDirFile.isDirectory() || !patchDirFile.canRead()) {
			throw new ConfigurationException("Cannot read patch directory: "
					+ patchDirPath);
		}

		// The filter yields bare names only, so the loop below rebuilds full paths by joining them
		// with "/"; the listing order does not matter because readPatches sorts.
		String[] rawPatchesList = patchDirFile.list(new PatchFileFilter());

		File[] patchesList  = new File[rawPatchesList.length];
		for (int i = 0; i < rawPatchesList.length; i++) {
			patchesList[i] = new File(patchDirPath + "/" + rawPatchesList[i]);
		}

		// Files that fail to load are logged and skipped, so the result can be shorter than the
		// directory listing.
		return readPatches(patchesList, installation);
	}

	/**
	 * Returns a collection of full paths of the files in the given file and
	 * it's subdirectories without the path prefixes.
	 */
	public static String[] listFilePaths(final File location) throws IOException {
		List all = new ArrayList();

		// Both the prefix and each collected path come from canonical paths, so stripping
		// prefix.length() characters in collectFilePaths lines up with the same root.
		String prefix = PatchUtil.getPathPrefix(location.getCanonicalPath());

		collectFilePaths(location, prefix, all);

		return (String[])all.toArray(new String[all.size()]);
	}

	/**
	 * Returns an array of the patch IDs of the given Patch array.
	 */
	public static String[] getPatchIds(Patch[] patches) {
		Set patchIds = new HashSet();

		for (Patch patch : patches) {
			// Only installable patches contribute; entries containing "=" are dropped, so the set
			// holds plain patch ids only, without duplicates and in no fixed order.
			if (patch.getState() == PatcherConstants.STATE_INSTALLABLE) {
				for (String s : patch.getFixIds(patches)) {
					if (!isFixId(s)) {
						patchIds.add(s);
					}
				}
			}
		}

		return (String[])patchIds.toArray(new String[patchIds.size()]);
	}

	/**
	 * Gets the distinct array of file paths.<BR>
	 * Regardless the onlyValid parameter value, the method doesn't return
	 * duplicates.
	 */
	public static Set getPatchPaths(Patch[] patches, boolean onlyValid) {
		// With onlyValid false, every patch contributes whatever its state.
		Set allFiles = new HashSet();

		for (Patch patch : patches) {
			if (onlyValid && patch.getState() != PatcherConstants.STATE_INSTALLABLE) {
				continue;
			}
			for (String s : patch.getFilePaths()) {
				// Keeps the path from the first '/' onward, slash included, so "a/b/c.jsp" is
				// stored as "/b/c.jsp"; equal tails from different patches merge in the set.
				int sep = s.indexOf('/');
				allFiles.add(s.substring(sep));
			}
		}
		return allFiles;
	}

	/**
	 * Leave the valid patches only.
	 */
	public static Patch[] getValidPatches(Patch[] patches) {
		// Uses the same ordering as readPatches; patches that the comparator ranks as equal
		// collapse into one entry.
		SortedSet validPatches = new TreeSet(new PatchComparator());

		for (Patch p : patches) {
			if (p.getState() == PatcherConstants.STATE_INSTALLABLE) {
				validPatches.add(p);
			}
		}
		Patch[] vp = new Patch[validPatches.size()];
		validPatches.toArray(vp);
		return vp;
	}

	/**
	 * Groups patches by (portal | plugin)<br>
	 * The key is the name of the plugin (if detected) or "portal"
	 */
	public static Map groupPatchesByPlugin(Patch[] patches, PluginDescriptor[] plugins) {
		Map sets = new HashMap();

		for (Patch p : patches) {
			// Patches with no matching descriptor fall under the "portal" key, and each group is a
			// SortedSet built on the shared patchComparator.
			PluginDescriptor pd = PatchUtil.findPluginDescriptor(p, plugins);

			String pluginName = null;
			if (pd != null) {
				pluginName = pd.getName();
			} else {
				pluginName = "portal";
			}
			if (!sets.containsKey(pluginName)) {
				SortedSet set = new TreeSet(patchComparator);
				set.add(p);
				sets.put(pluginName, set);
			} else {
				((SortedSet)sets.get(pluginName)).add(p);
			}
		}

		return sets;
	}

	/**
	 * Returns the patches of the given array which have the given state. The
	 * returned value is a set of Patch objects which can be empty.
	 */
	public static Set filterPatchesByState(Patch[] patches, int state) {

		Set s = new HashSet();

		for (Patch p : patches) {
			if (p.getState() == state) {
				s.add(p);
			}
		}

		return s;
	}

	/**
	 * Shared by groupPatchesByPlugin; it is initialized when the class loads, before any method
	 * can run.
	 */
	private static Comparator patchComparator = new PatchComparator();

	public static int getPatchingToolVersion() {
		// A negative value means the version has not been read, so the manifest is read again
		// until a non-negative version is stored.
		if (patchingToolVersion < 0)
			patchingToolVersion = readPatchingToolVersion();
		return patchingToolVersion;
	}

	public static int readPatchingToolVersion() {
		JarFile jar = null;
		String s = "-1";

		// The result defaults to 1 whenever the jar, its manifest or the attribute is missing, or
		// the value is not numeric; a null attribute makes parseInt throw and lands in the same
		// catch.
		int version = 1;
		try {
			// The relative path resolves against the process working directory.
			jar = new JarFile("lib/patching-tool.jar");

			Manifest mf = jar.getManifest();
			Attributes at = mf.getMainAttributes();
			s = at.getValue("Patching-Tool-Version");
			version = Integer.parseInt(s);
		} catch (Exception ex) {
			PatchSetUtil.log.info("Problems with patching tool version: " + s +
					". The " + version + " is beign used.");
		} finally {
			// Closing in finally releases the jar even when parsing failed; a close failure is
			// only logged at debug level.
			if (jar != null) {
				try {
					jar.close();
				} catch (Exception e) {
					PatchSetUtil.log.debug(e);
				}

			}
		}
		return version;
	}

	private static int patchingToolVersion = -1;


	/**
	 * Checks all patches if they depend on something which is not in the patch
	 * set, thus can be ignored.<BR>
	 * Also marks the contradicting patches (if found):
	 * - if more patches fixing the same issue (without cumulative patches), the
	 * latest will be applied, the other(s) will be superseded.<BR>
	 * - the same thing when the new patches (non cumulative) have the same fix
	 * as the older ones (ignoring the cumulative patches still).
	 */
	public static Patch[] resolvePatches(Patch[] patches, String[] ignored) {

		// When the array is given, any installable patch whose id is absent from it becomes
		// STATE_FILTERED, so only the listed ids stay installable; a null array leaves all states
		// alone.
		if (ignored != null) {

			List ignoredList = Arrays.asList(ignored);
			for (Patch p : patches) {
				if (p.getState() != PatcherConstants.STATE_INSTALLABLE) {
					continue;
				}

				if (!ignoredList.contains(p.getId())) {
					p.setState(PatcherConstants.STATE_FILTERED);
				}
			}
		}

		// This check runs once before the loop, so a patch without source never takes part in the
		// later passes.
		if (PatchingConfig.isSourceRequired()) {
			for (Patch patch : patches) {
				if (patch.getState() != PatcherConstants.STATE_INSTALLABLE) {
					continue;
				}
				if (!patch.isSourceAvailable()) {

					patch.setState(PatcherConstants.STATE_NO_SRC);
					patch.setMessage("Patch source code is not available");
				}
			}
		}

		// The returned array is the input array itself, with its patches' states changed in place.
		Patch[] portalPatches = patches;

		boolean changed = true;
		// Each reported change moves a patch out of STATE_INSTALLABLE or from STATE_OVERRIDDEN to
		// STATE_DISCARDED, and no step moves one back, so the loop ends.
		while (changed) {
			changed = false;

			portalPatches = patches;
			// Walking from the last patch in comparator order, a cumulative installable patch
			// marks every earlier installable patch with the same base name as outdated; for A1,
			// A2 (cumulative) and A3 (cumulative), all sharing a base name, A3 outdates both A2
			// and A1.
			for (int i = portalPatches.length - 1; i >= 0; i--) {
				if (portalPatches[i].getState() != PatcherConstants.STATE_INSTALLABLE) {
					continue;
				}
				if (portalPatches[i].isCumulative()) {
					for (int j = i - 1; j >= 0; j--) {
						if (portalPatches[j].getState() != PatcherConstants.STATE_INSTALLABLE) {
							continue;
						}
						if (portalPatches[j].getBaseName().equals(portalPatches[i].getBaseName())) {
							changed = true;
							portalPatches[j].setState(PatcherConstants.STATE_OUTDATED);
							portalPatches[j].setMessage(portalPatches[i].getId()
									+ " contains the fixes included in this one");
						}
					}
				}
			}

			// the later checks only run while nothing has changed yet
			changed = changed || markIncompatiblePatches(patches)
					|| markDuplicateFixes(portalPatches)
					|| checkRequirements(portalPatches);
		}

		// After the loop, overridden patches whose fix ids are all covered by the remaining
		// installable patches become discarded.
		markOverriddenPatches(patches);

		return portalPatches;
	}
	/**
	 * Goes through on the patches and collects the plugin dependencies.
	 */
	public static PluginDependency[] getPluginDependencies(Patch[] patches) {
		// Dependencies are keyed by name, so when several patches name the same plugin, the one
		// seen last in array order is kept.
		Map deps = new HashMap();
		for (Patch patch : patches) {
			for (PluginDependency dependency : patch.getPluginDependencies()) {
				deps.put(dependency.getName(), dependency);
			}
		}

		return (PluginDependency[])(deps.values().toArray(new PluginDependency[deps.size()]));
	}
	/**
	 * This method checks whether the given String is a fix id, like
	 * L-4929=0_LEP-2311 or a patch id like 0_LEP-2311
	 */
	public static boolean isFixId(String requirement) {
		return requirement.contains("=");
	}

	public static boolean containsAll(String[] req, String[] superSet) {
		// A null or empty req counts as contained, even when superSet is empty.
		if (req == null || req.length == 0) {
			return true;
		}

		if (superSet == null || superSet.length == 0) {
			return false;
		}

		// The caller's array is sorted in place, which binarySearch needs in order to work.
		Arrays.sort(superSet);
		for (String r : req) {
			if (Arrays.binarySearch(superSet, r) < 0) {
				return false;
			}
		}

		return true;
	}
	/**
	 * Tells if the given requirement is included, regardless order. A
	 * requirement which is not a fix id is always satisfied.
	 *
	 * @return True if the given requirement is found in superSet, false otherwise
	 */
	public static boolean isRequirementSatisfied(String requirement, Patch[] superSet) {
		if (!isFixId(requirement)) {
			return true;
		} else {
			return isRequirementSatisfiedByAll(requirement, superSet);
		}
	}

	/**
	 * L-4929=0_LEP_2311
	 */
	private static boolean isRequirementSatisfiedByAll(String requirement,
			Patch[] superSet) {
		Set neededFixes = new HashSet();
		// The text after the first "=" is split on "+", so "L-1=a+b" needs both a and b; the
		// needed fixes may come from any mix of patches in superSet.
		neededFixes.addAll(Arrays.asList(requirement.substring(requirement.indexOf("=") + 1).split("\\+")));

		for (Patch p : superSet) {
			for (String fix : p.getFixes()) {
				if (neededFixes.contains(fix)){
					neededFixes.remove(fix);
				}
			}
		}

		if (neededFixes.size() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Tells if the given patch is among the given patches, regardless the order.
	 */
	public static boolean isPatchNamedIn(Patch p, String[] patches) {
		if (patches == null) {
			return false;
		}

		// The match is exact and case-sensitive against the patch's fix id.
		String fixId = p.getFixId();
		for (String patch : patches) {
			if (fixId.equals(patch)) {
				return true;
			}
		}
		return false;
	}

	private static Logger log = Logger.getLogger(PatchSetUtil.class);

	private static void collectFilePaths(final File location, String prefix,
			List all) throws IOException {
		// Each subdirectory is wrapped back into this package's File type before recursing, so
		// every level is walked the same way.
		java.io.File[] files = location.listFiles();
		for (java.io.File f : files) {
			if (f.isDirectory()) {
				collectFilePaths(new File(f), prefix, all);
			} else {
				// Each file's canonical path loses its first prefix.length() characters, leaving
				// the part below the root.
				all.add(f.getCanonicalPath().substring(prefix.length()));
			}
		}
	}

	private static Patch[] readPatches(File[] patchFiles, Installation installation) {
		// A patch that the comparator ranks equal to one already added is dropped without a
		// message.
		SortedSet patches = new TreeSet(new PatchComparator());
		for (File patchFile : patchFiles) {
			// A failure on one file is logged and the loop moves on to the next file, so a single
			// bad patch never stops the others from loading.
			try {
				Patch p = new Patch(patchFile);
				patches.add(p);

			} catch (IncompleteDependencyException ida){
					log.warn("There were problems with the patch " + patchFile
							+ ": " + ida.getMessage());
					log.warn("It will be discarded, please remove it from the" +
							"folder");
			} catch (PatchingException ex) {
				log.warn(ex.getMessage());
			} catch (Exception ex) {
				log.error("Problem while reading patch " + patchFile + " "
						+ ex.getMessage());
				log.error("See logs for details.");
				log.debug(ex);
			}
		}

		Patch[] p = new Patch[patches.size()];
		patches.toArray(p);
		// markOutdatedVersions and markUndeployedPlugins touch only installable patches, so an
		// earlier mark is kept, while markTunnelWebRequirement checks no state and can overwrite
		// one; the array and the set hold the same objects, so every mark shows in the returned
		// array.
		PatchSetUtil.markObsoletePatches(p);
		markOutdatedVersions(patches, installation.getPatchingBaseVersion());
		markUndeployedPlugins(p, installation.getPluginDescriptors());
		PatchSetUtil.markTunnelWebRequirement(patches, installation);
		return p;
	}

	public static Patch[] toPatchArray(Set patches) {
		return (Patch[])patches.toArray(new Patch[patches.size()]);
	}

	public static void installPatches(Patch[] toInstall) {
		// The default archive detector is saved first and restored in finally whatever happens; an
		// exception from the restore is thrown as PatchInstallException in place of any earlier
		// one.
		ArchiveDetector det = de.schlichtherle.io.File.getDefaultArchiveDetector();
		try {
			// The files of all installable patches are applied together first, and then each
			// patch's install runs in array order; PatchInstallException passes through as is, and
			// other exceptions are wrapped.
			IoUtil.applyPatches(new PatchCollection(PatchSetUtil.getPatchPaths(
					toInstall, true)));
			for (Patch patch : toInstall) {
				patch.install();
			}
		} catch (PatchInstallException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PatchInstallException(ex);
		} finally {
			try {
				IoUtil.restoreArchiveDetector(det);
			} catch (Exception ex) {
				throw new PatchInstallException(ex);
			}
		}
	}

	public static Patch[] getPatchesByFixId(String fixId, Patch [] all) {
		Set patches = new HashSet();

		for (Patch p : all) {
			// Like getPatchIds, only installable patches are searched; the set keeps each matching
			// patch once, in no fixed order.
			if (p.getState() == PatcherConstants.STATE_INSTALLABLE) {
				for (String s : p.getFixIds(all)) {
					if (fixId.equals(s)) {
						patches.add(p);
					}
				}
			}
		}

		return (Patch[])patches.toArray(new Patch[patches.size()]);
	}

	private static void markOverriddenPatches(Patch[] patches) {
		String[] fixes = getPatchIds(patches);
		// binarySearch below needs the array sorted; it holds only plain ids from installable
		// patches.
		Arrays.sort(fixes);
		for (Patch patch : patches) {
			if (patch.getState() != PatcherConstants.STATE_OVERRIDDEN) {
				continue;
			}
			// If getFixIds returns nothing, allSuperseded stays true and the overridden patch is
			// discarded.
			boolean allSuperseded = true;
			for (String s : patch.getFixIds(patches)) {
				if (Arrays.binarySearch(fixes, s) < 0) {
					allSuperseded = false;
				}
			}
			if (allSuperseded) {
				patch.setState(PatcherConstants.STATE_DISCARDED);
				patch.setMessage("The patch had been overridden "
						+ "and the same issues were fixed by other patches.");
			}
		}
	}

	private static boolean markDuplicateFixes(Patch[] p) {
		boolean changed = false;
		// Each candidate is compared only with later installable patches, so the later patch wins;
		// a candidate is discarded when the number of distinct fix ids it shares with them equals
		// the length of its getFixes array.
		for (int i = 0; i < p.length; i++) {
			Patch patch1 = p[i];
			if ((patch1.getState() != PatcherConstants.STATE_INSTALLABLE)
					&& (patch1.getState() != PatcherConstants.STATE_OVERRIDDEN)) {
				continue;
			}
			if ((patch1.getFixes() == null)
					|| (patch1.getFixes().length == 0)) {
				continue;
			}

			Set duplicateFixes = new HashSet();
			Set patchesContainingFixes = new HashSet();
			for (int j = i + 1; j < p.length; j++) {
				Patch patch2 = p[j];
				if (patch2.getState() != PatcherConstants.STATE_INSTALLABLE) {
					continue;
				}
				if ((patch2.getFixes() == null)
						|| (patch2.getFixes().length == 0)) {
					continue;
				}

				for (String fix1 : patch2.getFixIds(p)) {
					for (String fix2 : patch1.getFixIds(p))
						if (fix1.equals(fix2)) {
							duplicateFixes.add(fix1);
							patchesContainingFixes.add(patch2);
						}

				}

			}

			if (patch1.getFixes().length == duplicateFixes.size()) {
				changed = true;
				patch1.setState(PatcherConstants.STATE_DISCARDED);
				patch1.setMessage("the same issues were fixed in the "
						+ "following patch(es): "
						+ PatchUtil.join(patchesContainingFixes.toArray(), ", "));
			}
		}
		return changed;
	}

	private static boolean checkRequirements(Patch[] patches) {
		// Requirement.isSatisfied receives the whole array, whose states this scan changes, so the
		// scan repeats until a pass marks nothing; for each patch only the first unmet
		// comma-separated requirement is recorded.
		boolean applied = true;
		boolean changed = false;

		while (applied) {
			applied = false;
			for (int i = patches.length - 1; i >= 0; i--) {
				if (patches[i].getState() != PatcherConstants.STATE_INSTALLABLE) {
					continue;
				}

				Patch p = patches[i];

				if (!PatchUtil.isBlank(p.getRequirements())) {
					for (String req : p.getRequirements().split(",")) {
						Requirement requirement = new Requirement(req);
						if (!requirement.isSatisfied(patches, p)) {
							p.setState(PatcherConstants.STATE_MISSING_REQUIREMENTS);
							p.setMessage("problem with requirements: "
									+ requirement);
							break; // for each requirement
						}
					}
				}
				// Only a patch marked during this pass can fail this test, because non-installable
				// patches were skipped at the top.
				if (patches[i].getState() != PatcherConstants.STATE_INSTALLABLE) {

					applied = true;
					changed = true;
				}
			}
		}
		return changed;
	}

	private static void markUndeployedPlugins(Patch[] patches,
			PluginDescriptor[] pd) {
		for (Patch p : patches) {
			// Portal patches and patches that are no longer installable are skipped; a plugin
			// patch with no matching descriptor becomes STATE_MISSING_PLUGIN.
			if ((p.getState() != PatcherConstants.STATE_INSTALLABLE) || p.isPortal()) {
				continue;
			}

			PluginDescriptor pluginDescr = PatchUtil.findPluginDescriptor(p,
					pd);
			if (pluginDescr == null) {
				p.setState(PatcherConstants.STATE_MISSING_PLUGIN);
				p.setMessage("The patch would fix the "
						+ p.getPluginName() + " plugin, but the plugin is not "
						+ "yet deployed.");
			}
		}
	}

	private static void markOutdatedVersions(SortedSet patches,
			String patchingBaseVersion) {
		// A null base version turns the check off; otherwise the patch version must equal it
		// exactly as a string, or the patch is marked with the wrong-version state.
		if (patchingBaseVersion == null) {
			return;
		}

		for (Iterator it = patches.iterator(); it.hasNext();) {
			Patch p = (Patch)it.next();
			if ((p.getState() != PatcherConstants.STATE_INSTALLABLE)
					|| patchingBaseVersion.equals(p.getVersion())) {
				continue;
			}
			p.setState(PatcherConstants.STATE_WRONG_VERSION);
			p.setMessage("requires version " + p.getVersion());
		}
	}

	private static boolean markIncompatiblePatches(Patch[] p) {
		boolean changed = false;
		Patch lastValidPatch = null;
		int i;
		// The last installable patch in sorted order is the reference; if it is incompatible,
		// every other installable patch is overridden, otherwise only the incompatible ones are;
		// for P1, P2 (incompatible) and P3, only P2 is overridden, with a message naming P3.
		for (i = p.length - 1; i >= 0; i--) {
			if (p[i].getState() != PatcherConstants.STATE_INSTALLABLE) {
				continue;
			}
			lastValidPatch = p[i];
			break;
		}
		if (lastValidPatch == null) {
			return false;
		}

		for (Patch patch : p) {

			if ((patch.getState() != PatcherConstants.STATE_INSTALLABLE)
					|| (patch == lastValidPatch)) {
				continue;
			}

			if (lastValidPatch.isIncompatible()) {
				patch.setState(PatcherConstants.STATE_OVERRIDDEN);
				patch.setMessage("Cannot be installed "
						+ "as it's not compatible with "
						+ lastValidPatch.getId());
				changed = true;
			} else if (patch.isIncompatible()) {
				patch.setState(PatcherConstants.STATE_OVERRIDDEN);
				patch.setMessage("Cannot be installed "
						+ "as it's not compatible with "
						+ lastValidPatch.getId());
				changed = true;
			}
		}

		return changed;
	}

	private static void markObsoletePatches(Patch[] p) {
		for (Patch patch : p) {
			// A patch reporting isObsolete gets state 8 whatever its current state, and the marks
			// that follow in readPatches may overwrite it.
			if (patch.isObsolete()) {
				patch.setState(8);
			}
		}
	}

	private static void markTunnelWebRequirement(
			SortedSet patches, Installation installation) {
		for (Iterator it = patches.iterator(); it.hasNext();){
			Patch p = (Patch)it.next();
			// Source-based installations skip this check; otherwise every patch that requires
			// tunnel-web is marked whatever its earlier state.
			if ((!p.requiresTunnelWeb()) || (installation.isSourceBased())) {
				continue;
			}
			p.setState(PatcherConstants.STATE_MISSING_TUNNEL_WEB);
			p.setMessage("Requires the path for tunnel-web. Please set the tunnel.web.path variable in the configuration.");
		}
	}
}
