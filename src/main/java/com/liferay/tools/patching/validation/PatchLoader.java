package com.liferay.tools.patching.validation;

import com.liferay.tools.patching.FileSetArchiveDetector;
import com.liferay.tools.patching.InvalidPatchException;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatchInstallException;
import com.liferay.tools.patching.PatcherException;
import com.liferay.tools.patching.PluginUtils;
import com.liferay.tools.patching.Requirement;
import com.liferay.tools.patching.comparator.PatchComparator;
import com.liferay.tools.patching.config.ConfigException;
import com.liferay.tools.patching.config.ConfigReader;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.filter.PatchFileFilter;
import com.liferay.tools.patching.install.Installer;
import com.liferay.tools.patching.install.PluginDependency;
import com.liferay.tools.patching.install.PluginPackage;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;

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

/**
 * Utilities to work with Patches. Reads all patches and makes initial
 * validation (i.e. version, requirements, obsolete, incompatible between them,
 * supersede lower patches)
 */
@SuppressWarnings("unchecked")
public class PatchLoader {

	/**
	 * Shared by every caller of this class; the logger name is this class, so its output follows
	 * this class's log settings.
	 */
	private static Logger log = Logger.getLogger(PatchLoader.class);
	/**
	 * A value of -1 means not read yet; getToolVersion reads the manifest once and keeps the
	 * result. It is not synchronized, so two threads may both read it.
	 */
	private static int toolVersion = -1;
	/**
	 * One comparator instance is reused for the per-plugin sets in groupByPlugin.
	 */
	private static Comparator patchComparator = new PatchComparator();

	// -- private methods --

	private static Set withoutAssignments(Iterable iterable) {
		// Entries containing "=" are assignments and not plain issue names, so they are left out
		// of the result.
		Set set = new HashSet();
		for (String s : (Iterable<String>) iterable) {
			if (!s.contains("=")) {
				set.add(s);
			}
		}
		return set;
	}

	private static Set withoutAssignments(String[] names) {
		Set set = new HashSet();
		for (String s : names) {
			if (!s.contains("=")) {
				set.add(s);
			}
		}
		return set;
	}

	// -- public methods --

	/**
	 * Loads the patches contained in a directory.
	 * 
	 * @param dir
	 *            the directory which contains the patches in its root
	 * @param installer
	 *            the installer to use when loading patches
	 */
	public static Patch[] loadPatches(String dir, Installer installer) {
		try {
			File patchDir = new File(dir);
			if (patchDir.exists() && patchDir.isDirectory() && patchDir.canRead()) {
				// Only names accepted by PatchFileFilter are kept. Each is resolved against the
				// directory root, not searched recursively.
				String[] names = patchDir.list(new PatchFileFilter());
				File[] patchFiles = new File[names.length];
				for (int i = 0; i < names.length; i++) {
					patchFiles[i] = new File(dir + "/" + names[i]);
				}
				return readPatches(patchFiles, installer);
			} else {
				throw new ConfigException("Cannot read patch directory: " + dir);
			}
		} catch (Throwable t) {
			// Rethrows checked exceptions such as ConfigException without declaring them, so
			// callers see the original type unwrapped.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Builds a list of issues (i.e. fixed patch entries or names or required
	 * patches) that the valid patches of the recived collection fix.
	 * 
	 * @param patches
	 *            need to implement the getIssues() method
	 * @see com.liferay.tools.patching.Patch#getIssues(Patch[])
	 * @return array of strings with the issues
	 */
	public static String[] collectIssues(Patch[] patches) {
		Set set = new HashSet();
		for (Patch patch : patches) {
			// Only patches with status 0 contribute issues; every other status counts as not valid
			// here.
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				for (String issue : patch.getIssues(patches)) {
					if (!issue.contains("=")) {
						set.add(issue);
					}
				}
			}
		}
		return (String[]) set.toArray(new String[set.size()]);
	}

	/**
	 * Determines which unique files are upgraded/changed by a list of patches
	 * 
	 * @param patches
	 *            A list of patches
	 * @param ignoreInvalid
	 *            If true invalid patches are ignored
	 * @return A string set with all the unique file pathnames
	 */
	public static Set collectFiles(Patch[] patches, boolean ignoreInvalid) {
		Set set = new HashSet();
		for (Patch patch : patches) {
			if (!ignoreInvalid || patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				for (String filename : patch.getIssueEntries()) {
					// Drops everything before the first '/'; for "lib/a/b.jar" this gives
					// "/a/b.jar". With no '/', indexOf is -1 and substring throws.
					set.add(filename.substring(filename.indexOf('/')));
				}
			}
		}
		return set;
	}

	/**
	 * Sorts the valid patches of a patch list
	 * 
	 * @param patches
	 *            a array of patches
	 * @return a sorted array of patches
	 */
	public static Patch[] sortedPatches(Patch[] patches) {
		// A TreeSet drops patches that PatchComparator ranks equal, so duplicates by that ordering
		// appear only once.
		SortedSet set = new TreeSet(new PatchComparator());
		for (Patch patch : patches) {
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				set.add(patch);
			}
		}
		Patch[] a = new Patch[set.size()];
		set.toArray(a);
		return a;
	}

	/**
	 * Groups the patches by their corresponding plugin. Patches for the
	 * portal core are grouped in this same method (so using portal as the key)
	 * 
	 * @param patches
	 *            a array of patches
	 * @param plugins
	 *            array of deployed plugins
	 * 
	 * @see com.liferay.tools.patching.PluginUtils#findPluginFor(Patch,
	 *      PluginPackage[])
	 * 
	 * @return a map with plugin environments as keys and sorted sets of
	 *         patches as values
	 */
	public static Map groupByPlugin(Patch[] patches, PluginPackage[] plugins) {
		Map map = new HashMap();
		for (Patch patch : patches) {
			String environment;
			PluginPackage pluginPackage = PluginUtils.findPluginFor(patch,
					plugins);
			if (pluginPackage != null) {
				environment = pluginPackage.getEnvironment();
			} else {
				// A patch with no matching deployed plugin is grouped under the "portal" key.
				environment = "portal";
			}
			if (!map.containsKey(environment)) {
				SortedSet set = new TreeSet(patchComparator);
				set.add(patch);
				map.put(environment, set);
			} else {
				((SortedSet) map.get(environment)).add(patch);
			}
		}
		return map;
	}

	/**
	 * Returns the patches with the given status
	 * 
	 * @param patches
	 *            a array of patches
	 * @param status
	 *            the status to look for
	 * @return set with the patches that have that status
	 */
	public static Set patchesWithStatus(Patch[] patches, int status) {
		Set set = new HashSet();
		for (Patch patch : patches) {
			if (patch.getStatus() == status) {
				set.add(patch);
			}
		}
		return set;
	}

	/**
	 * Returns the version of the patching-tool
	 * 
	 * @return the int tool version
	 */
	public static int getToolVersion() {
		if (toolVersion < 0) {
			toolVersion = readToolVersion();
		}
		return toolVersion;
	}

	/**
	 * Returns the version read on the jar MANIFEST
	 * 
	 * @return the int tool version
	 */
	public static int readToolVersion() {
		String version = "-1";
		// Falls back to 1 when the jar, its manifest or the attribute is missing, or when the
		// value is not an integer.
		int currentVersion = 1;
		JarFile jar = null;
		try {
			// The path is relative to the working directory, so the version is only found when the
			// tool runs from its home folder.
			jar = new JarFile("lib/patching-tool.jar");
			Manifest mf = jar.getManifest();
			// Getting the attributes
			Attributes attributes = mf.getMainAttributes();
			version = attributes.getValue("Patching-Tool-Version");
			currentVersion = Integer.parseInt(version);
		} catch (Exception e) {
			log.info("Problems with patching tool version: " + version
					+ ". The " + currentVersion + " is beign used.");
		} finally {
			if (jar != null) {
				try {
					jar.close();
				} catch (Exception e) {
					log.debug(e);
				}
			}
		}

		return currentVersion;
	}

	/**
	 * Validations: installed list, source availability, previous patch
	 * version, incompatibilities with other patches, same issues and
	 * requirements
	 * 
	 * @param patches
	 *            array of valid patches
	 * @param installed
	 *            list of installed patches
	 */
	public static Patch[] markInvalid(Patch[] patches, String installed[]) {
		// When an installed list is given, any valid patch not named in it gets status 5; a null
		// list skips this check.
		if (installed != null) {
			List installedList = Arrays.asList(installed);
			for (Patch patch : patches) {
				if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE
						&& !installedList.contains(patch.getName())) {

					patch.setStatus(PatcherConstants.STATE_FILTERED);
				}
			}
		}
		// Checks if patch source is available
		if (ConfigReader.isSourceAvailable()) {
			for (Patch patch : patches) {
				if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE
						&& !patch.hasSource()) {
					patch.setStatus(PatcherConstants.STATE_NO_SRC);
					patch.setMessage("Patch source code is not available");
				}
			}
		}
		// Each pass can invalidate patches that earlier checks relied on. The loop runs until a
		// whole pass changes nothing, and each later check runs only when the earlier ones found
		// nothing.
		boolean repeat = true;
		while (repeat) {
			repeat = false;
			// Walks from the highest patch down; an earlier patch with the same base name gets
			// status 6 when a later one contains fixes. This relies on the array being in
			// PatchComparator order.
			for (int i = patches.length - 1; i >= 0; i--) {
				Patch patch1 = patches[i];
				if (patch1.getStatus() == PatcherConstants.STATE_INSTALLABLE
						&& patch1.containsFixes()) {
					for (int j = i - 1; j >= 0; j--) {
						Patch patch2 = patches[j];
						if (patch2.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
							if (patch2.getBaseName().equals(
									patch1.getBaseName())) {
								patch2.setStatus(PatcherConstants.STATE_OUTDATED);
								patch2.setMessage(patch1.getName()
										+ " contains the fixes included in this one");
								repeat = true;
							}
						}
					}
				}
			}

			if (!repeat) {
				repeat = markIncompatible(patches);
			}
			if (!repeat) {
				repeat = markSameIssuePatches(patches);
			}
			if (!repeat) {
				repeat = checkRequirements(patches);
			}
		}

		// Runs once, after the loop, so status 9 patches are judged against the final set of valid
		// patches.
		markOverriddenPatches(patches);
		return patches;
	}

	/**
	 * Builds a list of unique artifacts required by a list of patches
	 * 
	 * @param patches
	 *            need to implement the getDependencies() method
	 * @return all the unique artifacts that the patches requires
	 */
	public static PluginDependency[] collectUniqueArtifacts(Patch[] patches) {
		Map map = new HashMap();
		for (Patch patch : patches) {
			for (PluginDependency dependency : patch.getDependencies()) {
				// Keyed by name, so a later dependency with the same name replaces an earlier one.
				map.put(dependency.getName(), dependency);
			}
		}
		return (PluginDependency[]) map.values().toArray(
				new PluginDependency[map.size()]);
	}

	/**
	 * Checks which fixes of a desied patch list are not already included in a
	 * list of patches
	 * 
	 * @param desiredPatches
	 *            a list of desired patch and fix names
	 * @param patches
	 *            a list of patches
	 */
	public static String[] missingFixes(String[] desiredPatches, Patch[] patches) {
		String[] issues = collectIssues(patches);
		Set set = new HashSet(Arrays.asList(desiredPatches));
		for (String i : issues) {
			// Exact matches are removed first; the rest are removed when an issue covers them,
			// e.g. "ABC#2" is covered by "ABC".
			set.remove(i);
		}
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			String i = (String) iter.next();
			for (String j : issues) {
				if (coversIssue(i, j)) {
					// Several issues can cover the same entry, and each match calls iter.remove
					// again. A second call on the same element throws IllegalStateException.
					iter.remove();
				}
			}
		}
		return (String[]) set.toArray(new String[set.size()]);
	}

	/**
	 * Determines if a string contains any assignment
	 * 
	 * @param s
	 *            the string to evaluate
	 * @return true if the string contains any assignment
	 */
	public static boolean hasAssignment(String s) {
		if (s.contains("=")) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if a requirement is already satisfied base on a patch list
	 * 
	 * @param requirement
	 *            the requirement to evaluate
	 * @param patches
	 *            a patch list
	 * @return true if the requirement is satisfied
	 */
	public static boolean isSatisfied(String requirement, Patch[] patches) {
		// A requirement without "=" is always treated as satisfied.
		if (!hasAssignment(requirement)) {
			return true;
		}
		Set set = new HashSet();
		// The text after the first "=" is split on "+"; "x=a+b" needs both "a" and "b" among the
		// names the patches provide.
		set.addAll(Arrays.asList(requirement.substring(
				requirement.indexOf("=") + 1).split("\\+")));
		for (Patch patch : patches) {
			for (String j : patch.getProvidedNames()) {
				if (set.contains(j)) {
					set.remove(j);
				}
			}
		}

		if (set.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if the id of a given patch matches any of the names in a list
	 * 
	 * @param patch
	 *            the patch to evaluate
	 * @param names
	 *            list of names
	 * 
	 * @return true if at least one name maches the patch id
	 */
	public static boolean matchesAnyName(Patch patch, String names[]) {
		if (names == null) {
			return false;
		}
		String id = patch.getId();
		for (String n : names) {
			if (id.equals(n)) {
				return true;
			}
		}
		return false;
	}

	// -- private methods --

	private static boolean coversIssue(String wanted, String installed) {
		if (wanted.equals(installed)) {
			return true;
		}
		// Assignment entries match only by exact equality, never by their base name.
		if (wanted.contains("=") || installed.contains("=")) {
			return false;
		}
		int pos = wanted.indexOf("#");
		// A "#" at index 0 has no base, so it is treated like a missing "#".
		if (pos <= 0) {
			return false;
		}
		String base = wanted.substring(0, pos);
		return base.equals(installed);
	}

	private static Patch[] readPatches(File[] patchFiles, Installer installer) {
		SortedSet set = new TreeSet(new PatchComparator());
		for (File file : patchFiles) {
			try {
				Patch p = new Patch(file);
				set.add(p);
			} catch (InvalidPatchException e) {
				log.warn("There were problems with the patch " + file + ": "
						+ e.getMessage());
				log
						.warn("It will be discarded, please remove it from the"
								+ "folder");
			} catch (PatcherException e) {
				log.warn(e.getMessage());
			} catch (Exception e) {
				log.error("Problem while reading patch " + file + " "
						+ e.getMessage());
				log.error("See logs for details.");
				log.debug(e);
			}
		}
		Patch[] array = new Patch[set.size()];
		set.toArray(array);
		// Patches are marked obsolete before the other checks, which only look at status 0
		// patches, so obsolete patches skip them. checkTunnelWebPath does not test status and can
		// overwrite any status with 7.
		markObsolete(array);
		checkVersion(set, installer.getName());
		markUndeployed(array, installer.getPluginPackages());
		checkTunnelWebPath(set, installer);
		return array;
	}

	public static Patch[] toPatchArray(Set set) {
		return (Patch[]) set.toArray(new Patch[set.size()]);
	}

	public static void installPatches(Patch[] patches) {
		try {
			ArchiveDetector oldDetectors = File.getDefaultArchiveDetector();
			try {
				try {
					// Limits archive detection to the files the valid patches touch. The previous
					// detector is restored in the finally block even when an install fails.
					IoUtil.installArchiveDetector(new FileSetArchiveDetector(
							collectFiles(patches, true)));
					for (Patch patch : patches) {
						if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
							patch.install();
						}
					}
				} catch (PatchInstallException e) {
					// Already the right type, so it is rethrown without wrapping it a second time.
					throw e;
				} catch (Exception e) {
					throw new PatchInstallException(e);
				}
			} finally {
				try {
					IoUtil.restoreArchiveDetector(oldDetectors);
				} catch (Exception e) {
					throw new PatchInstallException(e);
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Builds a list of valid patches whose issues include a given issue
	 * 
	 * @param issue
	 *            the issue to compare with
	 * @param patches
	 *            a list of patches to evaluate
	 */
	public static Patch[] patchesFixing(String issue, Patch[] patches) {
		Set set = new HashSet();
		for (Patch patch : patches) {
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				for (String fix : patch.getIssues(patches)) {
					if (issue.equals(fix)) {
						set.add(patch);
					}
				}
			}
		}
		return (Patch[]) set.toArray(new Patch[set.size()]);
	}

	/**
	 * Patches with status 9 whose issues are all fixed by valid patches are
	 * marked as overridden.
	 * 
	 * @param patches
	 *            a list of patches
	 */
	private static void markOverriddenPatches(Patch[] patches) {
		String[] issues = collectIssues(patches);
		Arrays.sort(issues);
		for (Patch patch : patches) {
			if (patch.getStatus() == PatcherConstants.STATE_OVERRIDDEN) {
				boolean allCovered = true;
				for (String issue : patch.getIssues(patches)) {
					if (!issue.contains("=")) {
						// binarySearch is valid only because issues was sorted just above.
						if (Arrays.binarySearch(issues, issue) < 0) {
							allCovered = false;
						}
					}
				}
				if (allCovered) {
					patch.setStatus(PatcherConstants.STATE_DISCARDED);
					patch
							.setMessage("The patch had been overridden and the"
									+ " same issues were fixed by other patches.");
				}
			}
		}
	}

	private static boolean markSameIssuePatches(Patch[] patches) {
		boolean repeat = false;
		for (int i = 0; i < patches.length; i++) {
			Patch patch = patches[i];
			// Status 9 patches are checked too, but only status 0 patches that come later in the
			// array can cover them.
			if ((patch.getStatus() == PatcherConstants.STATE_INSTALLABLE || (patch.getStatus() == PatcherConstants.STATE_OVERRIDDEN))
					&& (patch.getProvidedNames() != null && patch
							.getProvidedNames().length != 0)) {
				Set set = new HashSet();
				Set higherPatches = new HashSet();
				for (int j = i + 1; j < patches.length; j++) {
					Patch higherPatch = patches[j];
					if (higherPatch.getStatus() == PatcherConstants.STATE_INSTALLABLE
							&& (higherPatch.getProvidedNames() != null && higherPatch
									.getProvidedNames().length != 0)) {
						for (String fix1 : higherPatch.getIssues(patches)) {
							for (String fix2 : patch.getIssues(patches)) {
								if (coversIssue(fix2, fix1)) {
									set.add(fix2);
									higherPatches.add(higherPatch);
								}
							}
						}
					}
				}
				Set fixSet = withoutAssignments(patch
						.getIssues(patches));
				Set coveredSet = withoutAssignments((Iterable) set);
				// Compares only the counts. coveredSet is a subset of fixSet, so equal sizes mean
				// every non-assignment issue is covered; a patch with no plain issues always
				// matches, since 0 equals 0.
				if (fixSet.size() == coveredSet.size()) {
					patch.setStatus(PatcherConstants.STATE_DISCARDED);
					patch
							.setMessage("the same issues were fixed in the following patch(es): "
									+ PluginUtils.joinStrings(
											higherPatches.toArray(), ", "));
					repeat = true;
				}
			}
		}
		return repeat;
	}

	private static boolean checkRequirements(Patch[] patches) {
		boolean repeat = true;
		boolean result = false;
		while (repeat) {
			repeat = false;
			for (int i = patches.length - 1; i >= 0; i--) {
				Patch patch = patches[i];
				if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
					if (!PluginUtils.isBlank(patch.getRequirements())) {
						for (String rString : patch.getRequirements().split(
								",")) {
							Requirement r = new Requirement(rString);
							if (!r.isSatisfiedBy(patches, patch)) {
								patch.setStatus(PatcherConstants.STATE_MISSING_REQUIREMENTS);
								patch.setMessage("problem with requirements: "
										+ r);
								// Stops at the first failed requirement, so the message names only
								// that one.
								break;
							}
						}
					}
					// One newly invalid patch can break the requirements of others, so the scan
					// repeats until nothing changes.
					if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
						repeat = true;
						result = true;
					}
				}
			}
		}
		return result;
	}

	private static void markUndeployed(Patch[] patches, PluginPackage[] plugins) {
		for (Patch patch : patches) {
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE
					&& !patch.isStandalone()
					&& PluginUtils.findPluginFor(patch, plugins) == null) {
				patch.setStatus(PatcherConstants.STATE_MISSING_PLUGIN);
				patch.setMessage("The patch would fix the "
						+ patch.getPluginName()
						+ " plugin, but the plugin is not yet deployed.");
			}
		}
	}

	private static void checkVersion(SortedSet patches, String instVersion) {
		// With no installer version, the version check is skipped entirely.
		if (instVersion == null) {
			return;
		}
		Iterator it = patches.iterator();
		while (it.hasNext()) {
			Patch patch = (Patch) it.next();
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				if (!instVersion.equals(patch.getVersion())) {
					patch.setStatus(PatcherConstants.STATE_WRONG_VERSION);
					patch.setMessage("requires version " + patch.getVersion());
				}
			}
		}
	}

	private static boolean markIncompatible(Patch[] patches) {
		Patch top = null;
		boolean result = false;
		// The valid patch with the highest index decides the outcome. If it or any other patch is
		// incompatible, the others get status 9.
		for (int i = patches.length - 1; i >= 0; i--) {
			if (patches[i].getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				top = patches[i];
				break;
			}
		}
		if (top == null) {
			return false;
		}
		for (Patch patch2 : patches) {
			if (patch2.getStatus() == PatcherConstants.STATE_INSTALLABLE && patch2 != top) {
				if (top.isIncompatible()) {
					patch2.setStatus(PatcherConstants.STATE_OVERRIDDEN);
					patch2.setMessage("Cannot be installed as it's not"
							+ " compatible with " + top.getName());
					result = true;
				} else if (patch2.isIncompatible()) {
					patch2.setStatus(PatcherConstants.STATE_OVERRIDDEN);
					patch2.setMessage("Cannot be installed as it's not"
							+ " compatible with " + top.getName());
					result = true;
				}
			}
		}
		return result;
	}

	private static void markObsolete(Patch[] patches) {
		for (Patch patch : patches) {
			if (patch.isObsolete()) {
				patch.setStatus(8);
			}
		}
	}

	private static void checkTunnelWebPath(SortedSet patches,
			Installer installer) {
		Iterator it = patches.iterator();
		while (it.hasNext()) {
			Patch patch = (Patch) it.next();
			if (patch.needsTunnelWebPath() && !installer.isRevertable()) {
				patch.setStatus(PatcherConstants.STATE_MISSING_TUNNEL_WEB);
				patch
						.setMessage("Requires the path for tunnel-web. "
								+ "Please set the tunnel.web.path variable in"
								+ " the configuration.");
			}
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// Generics erase T, so the cast does nothing and the checked throwable escapes undeclared.
		// The return type lets callers write "throw".
		throw (T) thrown;
	}
}
