/*
 * Loads patch files from a directory, works out which of them can be installed, and installs them.
 * Reading builds Patch objects into a comparator-ordered set and flags version, plugin and
 * tunnel-web problems. validatePatches then repeatedly changes statuses and appends notes for
 * source-less, superseded, incompatible, duplicate and unmet-requirement patches, and sortPatches
 * keeps only the patches still installable. Most queries here filter on STATE_INSTALLABLE, so
 * their results depend on validation having run first. Fix names containing "=" are assignments
 * and are skipped by issue matching, and a "#" suffix marks a variant of a base issue name.
 */
package com.liferay.tools.patching.files;

import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.files.Patch;
import com.liferay.tools.patching.files.PatchService;
import com.liferay.tools.patching.files.Requirement;
import com.liferay.tools.patching.TFileWrapper;
import com.liferay.tools.patching.files.XmlUtil;
import com.liferay.tools.patching.comparator.PatchComparator;
import com.liferay.tools.patching.constants.Constants;
import com.liferay.tools.patching.constants.Labels;
import com.liferay.tools.patching.core.PatchException;
import com.liferay.tools.patching.core.ToolConfig;
import com.liferay.tools.patching.exception.PatchInstallException;
import com.liferay.tools.patching.exception.PatchParseException;
import com.liferay.tools.patching.exception.PatchValidationException;
import com.liferay.tools.patching.filter.PatchFileFilter;
import com.liferay.tools.patching.model.ChangeOptions;
import com.liferay.tools.patching.model.PatchFix;
import com.liferay.tools.patching.model.PatchSettings;
import com.liferay.tools.patching.model.PatchingContext;
import com.liferay.tools.patching.model.Plugin;
import com.liferay.tools.patching.text.LineBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import lombok.SneakyThrows;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatchUtil {
	
	/**
	 * Shared by every static method here; failures while reading patches, versions or history are
	 * logged rather than rethrown.
	 */
	private static Logger LOGGER = Logger.getLogger(PatchUtil.class);
	
	/**
	 * -1 means not read yet; getPatchingToolVersion fills it once, and because
	 * readPatchingToolVersion returns 1 on failure, the jar is not read again after that.
	 */
	private static int patchingToolVersion = -1;
	/**
	 * An empty or null value makes getPatchingToolVersionDisplayName read the manifest again on
	 * its next call.
	 */
	private static String patchingToolVersionDisplayName = "";
	/**
	 * Used by groupByPlugin so every plugin's set has the same ordering as the sets built in
	 * readPatches and sortPatches.
	 */
	private static Comparator patchComparator = new PatchComparator();
	
	/**
	 * A "#" at position 0 is not stripped, because only index > 0 counts; for example {"A-1#2",
	 * "A-1", "X=Y", "#5"} gives {"A-1", "#5"} in hash order.
	 */
	private static String[] namesWithoutSuffix(String[] names) {
		// Utility to return array with issue names without assignments or #5 suffixes
		Set nameSet = new HashSet();
		
		for (String fixName : names) {
			
			if (!fixName.contains("=")) {
				String newName = fixName;
				
				int index = fixName.indexOf("#");
				if (index > 0) {
					newName = fixName.substring(0, index);
				}
				
				nameSet.add(newName);
			}
		}
		
		return (String[]) nameSet.toArray(new String[nameSet.size()]);
	}
	
	/**
	 * Works on any Iterable, such as the sameIssues set in markSameIssuePatches; the result is a
	 * set, so duplicates collapse.
	 */
	private static Set withoutAssignments(Iterable fixNames) {
		
		Set nameSet = new HashSet();

		Iterator iterator = fixNames.iterator();
		while(iterator.hasNext()){

			final String fixName = (String)iterator.next();
			
			if (!fixName.contains("=")) {
				nameSet.add(fixName);
			}
		}
		
		return  nameSet;
	}
	
	/**
	 * Same filter as withoutAssignments but for arrays, used on the result of Patch.getFixes.
	 */
	private static Set withoutAssignmentsArray(String[] fixNames) {

		Set<String> nameSet = new HashSet<String>();
		
		for (String fixName : fixNames) {
			
			if (!fixName.contains("=")) {
				nameSet.add(fixName);
			}
		}
		
		return  nameSet;
	}
	
	/**
	 * Lombok's SneakyThrows lets checked exceptions from the body, such as the PatchException
	 * below, propagate without a throws clause.
	 */
	@SneakyThrows
	public static Patch[] getPatchesFromDirectory(String path, PatchSettings settings) {
	
		PatchFileFilter patchFileFilter = new PatchFileFilter();
		TFile f = new TFileWrapper(path).getFile();
	    TFile[] fileList;
	    if (f.exists() && f.isDirectory() && f.canRead()) {
	    	
	    	// Only names accepted by PatchFileFilter are kept; each is rebuilt as a full path by
	    	// joining it to the directory path with "/".
	    	String[] patchNames = f.list(patchFileFilter);
	    	fileList = new TFile[patchNames.length];
	  
	    	for(int i = 0; i < patchNames.length; i++) {
	    		fileList[i]=new TFileWrapper(path + "/" + patchNames[i]).getFile();
	    	}
    	
	    	return readPatches(fileList, settings);
	    }
	    else {
	    	// A missing, non-directory or unreadable path fails here instead of yielding an empty
	    	// patch list.
	    	throw new PatchException("Cannot read patch directory: "
	    							+ path);
	    }
	}
	
	/**
	 * Runs the whole pipeline: read the patch directory (the context is used as the
	 * PatchSettings), validate and mark statuses, keep only installable patches in comparator
	 * order, then let the context prepare them and build one service set.
	 */
	public static PatchService[] loadPatchTargets(PatchingContext context) {
		
		return context.createServices(context.prepare(sortPatches(validatePatches(getPatchesFromDirectory(ToolConfig.getPatchesPath(), context)))));
	}
	
	/**
	 * Only installable patches contribute; when two patches have an entry with the same key, the
	 * later one in the array wins because put overwrites.
	 */
	public static Map getEntriesWithPrefix(Patch[] patches, String prefix) {
		
		Map entries = new HashMap();
		
		for (Patch patch : patches) {
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				Iterator it = patch.getFileEntries().entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					if (((String) entry.getKey()).startsWith(prefix)) {
						entries.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		return entries;
	}

	/**
	 * Collects the plain issue names fixed by installable patches; getFixes receives the whole
	 * array, so the answer for one patch may depend on the others. The order of the result is
	 * undefined because it comes from a HashSet.
	 */
	public static String[] getFixedNames(Patch[] patches) {
		Set nameSet = new HashSet();
		
	    for (Patch patch : patches) {
	        
	      if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
	      
	        for (String fixName : patch.getFixes(patches)) {
	          if (!fixName.contains("=")) {
	        	  nameSet.add(fixName);
	          }
	        }
	      }
	    }
	    return (String[])nameSet.toArray(new String[nameSet.size()]);
	}
	
	/**
	 * Each path is cut at its first "/", keeping the slash, so "portal/WEB-INF/a.jsp" becomes
	 * "/WEB-INF/a.jsp"; a path without "/" makes indexOf return -1 and substring throws.
	 */
	public static Set/*<String>*/ getFilePaths(Patch[] patches, boolean useAbsolutePaths) {
	  
		Set filePaths = new HashSet();
		for (Patch patch : patches) {
	        
		  if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
		    for (String patchFilePath : patch.getFilePaths()) {
		    	filePaths.add(patchFilePath.substring(patchFilePath.indexOf('/')));
		    }
		  }
		}
		return filePaths;
	}

	/**
	 * Keeps only installable patches, sorted by PatchComparator; patches the comparator reports as
	 * equal collapse into one entry of the TreeSet.
	 */
	public static Patch[] sortPatches(Patch[] patches) {
		SortedSet/*<Patch>*/ goodPatches = new TreeSet/*<Patch>*/(new PatchComparator());
		for (Patch patch : patches) {
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				goodPatches.add(patch);
			}
		}
		
		Patch[] sortPatches = new Patch[goodPatches.size()];
		return (Patch[]) goodPatches.toArray(sortPatches);
	}

	/**
	 * Keys are plugin names, or "portal" when PatchService.findPlugin returns null; each value is
	 * a comparator-ordered set of that plugin's patches.
	 */
	public static Map groupByPlugin(Patch[] patches, Plugin[] plugins) {
		Map patchesPerPlugins = new HashMap();
		for (Patch patch : patches) {
			
			Plugin plugin = PatchService.findPlugin(patch, plugins);

			String pluginName;
			if (plugin != null) {
				pluginName = plugin.getName();
			} else {
				pluginName = "portal";
			}

			if (!patchesPerPlugins.containsKey(pluginName)) {
				Set/*<Patch>*/ pluginPatches = new TreeSet/*<Patch>*/(patchComparator);
				pluginPatches.add(patch);
				patchesPerPlugins.put(pluginName, pluginPatches);
			}
			else {
				Set/*<Patch>*/ pluginPatches = (Set) patchesPerPlugins.get(pluginName);
				pluginPatches.add(patch);
			}
			
		}
		return patchesPerPlugins;
	}
	
	/**
	 * Plain equality on the status code; the result is a HashSet, so it has no order.
	 */
	public static Set/*<Patch>*/ getPatchesWithStatus(Patch[] patches, int status) {
		Set/*< Patch >*/ patchesWithStatus = new HashSet/*<Patch>*/();
		for (Patch patch : patches) {
			if (patch.getStatus() == status) {
				patchesWithStatus.add(patch);
			}
		}
		return patchesWithStatus;
	}
	
	/**
	 * Returns an empty OptionalInt when the array is empty; otherwise the largest getPatchLevel
	 * value.
	 */
	public static OptionalInt getHighestVersion(Patch[] patches) {
		return Arrays.asList(patches).stream().mapToInt(Patch::getPatchLevel).max();
	}
	
	public static int getPatchingToolVersion() {
		
		// The first call reads the manifest and the result is cached for all later calls.
		if (patchingToolVersion < 0) {
			patchingToolVersion = readPatchingToolVersion();
		}
		
		return patchingToolVersion;
	}
	
	public static String getPatchingToolVersionDisplayName() {
		
		if (patchingToolVersionDisplayName == null ||
			patchingToolVersionDisplayName.equals("")) {
			patchingToolVersionDisplayName = readPatchingToolVersionDisplayName();
		}
		
		return patchingToolVersionDisplayName;
	}
	
	/**
	 * The default of 1 is returned when the jar cannot be opened, the attribute is missing
	 * (parseInt(null) throws) or is not a number; the log line names the raw text and the
	 * fallback, e.g. "-1" and 1 when the jar itself is absent.
	 */
	public static int readPatchingToolVersion() {
		String rawVersion = "-1";
		int version = 1;
		
		JarFile jarFile = null;
		try {
			// The path is relative, so it is resolved against the process working directory.
			jarFile = new JarFile("lib/patching-tool.jar");
			Manifest manifest = jarFile.getManifest();
			rawVersion = manifest.getMainAttributes().getValue("Patching-Tool-Version");
			
			version = Integer.parseInt(rawVersion);
			
		} catch (Exception e) {
			LOGGER.info("Problems with patching tool version: " + rawVersion + ". The " + version + " is being used.");
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (Exception e) {
					LOGGER.debug(e);
				}
			}
		}
		
		return version;
	}
	
	/**
	 * A blank attribute is turned into an exception so it takes the same logging path as a read
	 * failure; the value read is still returned, so a missing attribute yields null and only a
	 * failed jar open keeps "Not available".
	 */
	public static String readPatchingToolVersionDisplayName() {
		String displayName = "Not available";
		JarFile jarFile = null;
		
		try {
			jarFile = new JarFile("lib/patching-tool.jar");
			Manifest manifest = jarFile.getManifest();
			displayName = manifest.getMainAttributes().getValue("Patching-Tool-Version-Display-Name");
			
			if (StringUtil.isBlank(displayName)) {
				throw new Exception();
			}
			
			
		} catch (Exception e) {
			LOGGER.info("Problems with patching tool version display name: " + (displayName != null ? displayName : "Not available"));
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (Exception e) {
					LOGGER.debug(e);
				}
			}
		}
		
		return displayName;
	}
	
	/**
	 * Mutates the given patches in place and returns the same array; statuses only move away from
	 * STATE_INSTALLABLE here, apart from OVERRIDDEN patches that later become DISCARDED.
	 */
	public static Patch[] validatePatches(Patch[] patches) {
		// basic validation
		for (Patch patch : patches) {
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				// Any installable patch whose joined issue list contains this text gets a warning
				// note; its status is left unchanged.
				final String debugFixKeyword = "LPP";
				
				String fixes = StringUtil.join(patch.getIssues(), ",");
				if (!StringUtil.isBlank(fixes) && fixes.contains(debugFixKeyword)) {
					patch.appendNote(" is a DEBUG patch and should be utilized for diagnosis purposes only. Do NOT deploy it in a production environment.");
				}
			}
		}
		
		// When source checking is enabled, installable patches without source are moved to
		// STATE_NO_SRC so the later checks ignore them.
		if (ToolConfig.isSourceCheckEnabled()) {
			for (Patch patch : patches ) {
				if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
					continue;
				}
	
				if (!patch.hasSourceCode()) {
					patch.setStatus(PatcherConstants.STATE_NO_SRC);
					patch.appendNote("Patch source code is not available");
				}
			}
		}
		
		// cumulative patches - mark superseded ones
		boolean recheck = true;
		
		// Each pass repeats until nothing changes, because marking one patch can change the
		// outcome of every other check.
		while (recheck) {
			recheck = false;
			// Walks from the last patch backwards; a cumulative patch outdates every earlier
			// installable patch with the same base name, e.g. with patches [p1, p2, p3] sharing a
			// base name and p3 cumulative, p1 and p2 become OUTDATED.
			for (int i = patches.length - 1; i >= 0; i--) {
				
				Patch patch = patches[i];
				
				if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE || !patch.isCumulative()) {
					continue;
				}
				
				for (int j = i - 1; j >= 0; j--) {
					
					Patch subsumedPatch = patches[j];
					
					if (subsumedPatch.getStatus() != PatcherConstants.STATE_INSTALLABLE
						|| !subsumedPatch.getBaseName().equals(patch.getBaseName())) {
						
						continue;
					}
					subsumedPatch.setStatus(PatcherConstants.STATE_OUTDATED);
					subsumedPatch.appendNote(
						patch.getDisplayName() + " contains the fixes included in this one");
					recheck = true;
				}
			}
			
			// the further checks run only when no cumulative patch changed anything,
			// and each one only when the previous found nothing
			if (!recheck) {
				// Short-circuit evaluation means requirements are only checked when no
				// incompatibility or duplicate was found in this pass.
				recheck = markIncompatibleBundles(patches)
					|| markSameIssuePatches(patches)
					|| checkRequirements(patches);
			}
		}
		
		// Runs once after the loop, so OVERRIDDEN patches are judged against the final set of
		// installable fixes.
		markOverriddenPatches(patches);
		return patches;
	}
	
	/**
	 * Fixes are keyed by getKey, so when several patches carry the same key the one from the
	 * latest patch in the array is kept.
	 */
	public static PatchFix[] getUniqueFixes(Patch[] patches) {
		
		Map fixes = new HashMap();
		
		for(Patch patch : patches) {
			PatchFix[] patchFixes = patch.getPatchFixes();
			for(PatchFix fix : patchFixes) {
				fixes.put(fix.getKey(), fix);
			}
		}
		return (PatchFix[]) fixes.values().toArray(new PatchFix[fixes.size()]);
	}
	
	/**
	 * First removes exact matches, then removes requested variants whose base name is fixed; e.g.
	 * requested {"A-1#3", "B-2"} with fixed {"A-1"} leaves {"B-2"}, while a requested "A-1" is not
	 * covered by a fixed "A-1#3".
	 */
	public static String[] getMissingIssues(String[] issues, Patch[] patches) {
		
		String[] fixedNames = getFixedNames(patches);
		Set missingIssues = new HashSet(Arrays.asList(issues));
		
		for(String fixedName : fixedNames) {
			missingIssues.remove(fixedName);
		}
		
		for (Iterator it = missingIssues.iterator(); it.hasNext();) {
			String missingIssue = (String)it.next();
			for(String fixedName : fixedNames) {
				if (matchesIssue(missingIssue, fixedName)) {
					it.remove();
				}
			}
		}
		
		return (String[]) missingIssues.toArray(new String[missingIssues.size()]);
	}
	
	/**
	 * Service packs come back in descending order of their number, so the first one whose listed
	 * issues are all fixed by the patches wins; 0 means none matched or no patch is installable.
	 */
	public static int findMatchingServicePack(Patch[] patches, PatchSettings settings) {
		
		Patch[] nonRedundantPatches = PatchUtil.sortPatches(patches);
		
		// there is no need to check if there are no patches
		if (nonRedundantPatches.length == 0) {
			return 0;
		}
		
		// Suffixes and assignments are stripped so the patches' names compare directly with the
		// plain issue names listed for each service pack.
		List issueNames = new ArrayList(Arrays.asList(namesWithoutSuffix(getFixedNames(patches))));
		
		Map servicePacks = readServicePackInfo(settings);
		Iterator it = servicePacks.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<Integer, String[]> servicePackEntry = (Map.Entry)it.next();
			List fixedIssuesInServicePack = new ArrayList(Arrays.asList(servicePackEntry.getValue()));
			
			if (issueNames.containsAll(fixedIssuesInServicePack)) {
				return servicePackEntry.getKey();
			}
		}
		
		return 0;
	}
	
	/**
	 * True only when change tracking is on and the entry path starts with "properties" or
	 * "indexes".
	 */
	public static boolean isIndexOrPropertyChange(PatchEntry patchEntry, ChangeOptions options) {
		
		if (!options.isTrackingChanges()) {
			return false;
		}
		
		String path = patchEntry.getPath();
		if (!path.startsWith("properties") &&
			!path.startsWith("indexes")) {
			
			return false;
		}
		return true;
	}
	
	public static boolean hasAssignment(String issue) {
		return issue.contains("=");
	}
	
	/**
	 * The part after the first "=" is a "+"-separated list that must all appear among the issues
	 * of the given patches; e.g. "x=A+B" needs both A and B, while a requirement without "=" is
	 * always satisfied.
	 */
	public static boolean isRequirementSatisfied(String rawRequirement, Patch[] patches) {
		
		if (!rawRequirement.contains("=")) {
			return true;
		}
		
		Set requirement = new HashSet();
		// Any patch in the array counts, whatever its status.
		requirement.addAll(Arrays.asList(rawRequirement.substring(rawRequirement.indexOf("=")+1).split("\\+")));
		
		for (Patch patch : patches) {
			for (String patchIssue : patch.getIssues()) {
				if (requirement.contains(patchIssue)) {
					requirement.remove(patchIssue);
				}
			}
		}
		
		if (requirement.size() == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Checks whether given requirement is satisfied by the given installed issues.
	 */
	public static boolean isRequirementSatisfiedBy(String rawRequirement, Set installedPatches) {
		
		if (!rawRequirement.contains("=")) {
			return true;
		}
		
		Set requirement = new HashSet();
		requirement.addAll(Arrays.asList(rawRequirement.substring(rawRequirement.indexOf("=")+1).split("\\+")));
		
		for (Iterator iterator = installedPatches.iterator(); iterator.hasNext();) {
			String installedIssue = (String) iterator.next();
			if (requirement.contains(installedIssue)) {
				requirement.remove(installedIssue);
			}
		}
		
		if (requirement.size() == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A null target list means nothing is listed; otherwise the patch target name must equal one
	 * entry exactly.
	 */
	public static boolean isListed(Patch patch, String[] targets) {
		
		if (targets == null) {
			return false;
		}
		
		String patchTarget = patch.getTargetName();
		for (String target : targets) {
			if (patchTarget.equals(target)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Not symmetric: "A-1#2" matches "A-1", but "A-1" does not match "A-1#2"; names with "=" match
	 * only when identical.
	 */
	private static boolean matchesIssue(String issue1, String issue2) {
		
		if (issue1.equals(issue2)) {
			return true;
		}
		
		if (issue1.contains("=") || issue2.contains("=")) {
			return false;
		}
		
		String clearedIssue = issue1;
		int index = issue1.indexOf("#");
		
		if (index <= 0) {
			return false;
		}
		
		clearedIssue = issue1.substring(0, index);

		return clearedIssue.equals(issue2);
	}
	
	/**
	 * Files that fail to parse or validate are logged and skipped, so one bad file does not stop
	 * the others from loading.
	 */
	private static Patch[] readPatches(TFile[] fileList, PatchSettings settings) {
	
		SortedSet/*<Patch>*/ patchSet = new TreeSet/*<Patch>*/(new PatchComparator());
	    
		for(TFile file : fileList) {
			try {
				patchSet.add(new Patch(file));
			} catch (PatchParseException pe) {
				LOGGER.warn("There were problems with the patch " + file + ": " + pe.getMessage());
				LOGGER.warn("It will be discarded, please remove it from the folder");
			} catch (PatchValidationException pe) {
				LOGGER.warn(pe.getMessage());
			} catch (Exception ex) {
				LOGGER.error("Problem while reading patch " + file + " " + ex.getMessage());
				LOGGER.error("See logs for details.");
				LOGGER.debug(ex);
			}
		}
		Patch[] patches = new Patch[patchSet.size()];
		patches = (Patch[]) patchSet.toArray(patches);
	
		// The set and the array hold the same Patch objects, so marks made through either are
		// visible in the returned array.
		markVersionMismatches(patchSet, settings.getVersion());
	
		// Runs after the version check, so patches already marked WRONG_VERSION are not checked
		// for missing plugins.
		markUndeployedPlugins(patches, settings.getPlugins());
	
		// Mark the patches that need the tunnel-web path
		markTunnelWebPath(patchSet, settings);
		
		return patches;
	}
	
	/**
	 * The file is rewritten only when the new listing differs, ignoring case, from what
	 * readPatchLevel extracts from the file's last line; a null or empty array writes the fixed
	 * "no patch" text.
	 */
	public static void writePatchLevel(Patch[] patches, String patchLevelPath) {
    
		String patchesStr;
		if (patches == null || patches.length == 0) {
			patchesStr = "There is no patch installed on the system.";
		} else {
			patchesStr = StringUtil.join(patches, ",");
		}
		
	    if (!patchesStr.equalsIgnoreCase(readPatchLevel(patchLevelPath))) {
	    	
	        try {
	        	
	            PatchFiles.writeFile(ToolInfo.getLabel() + " " + patchesStr + "\n", patchLevelPath);
	        } catch (IOException ex) {
	            LOGGER.warn("Unable to write the patch level into: " + patchLevelPath);
	        }
	    	LOGGER.debug("Patch level has been logged");
	    }
	}
	
	public static Patch[] toPatchArray(Set patches) {
        return (Patch[]) patches.toArray(new Patch[patches.size()]);
    }
	
	/**
	 * Only entries whose isIncluded is true contribute their path.
	 */
	public static Set getPatchingHistoryNames(Map patchingEntries) {
	
	  Set patchingHistoryNames = new HashSet();
		
	  Iterator it = patchingEntries.values().iterator();
	  while (it.hasNext()) {
	    PatchEntry entry = (PatchEntry)it.next();
	    if (entry.isIncluded()) {
	      patchingHistoryNames.add(
	        entry.getPath());
	    }
	  }	
	  return patchingHistoryNames;
	}
	
	public static String getPatchingHistory( PatchSettings settings, int patchingNumber) {

		TFile historyFile = new TFile(settings.getHistoryPath());
		String historyDesc = "  * Not available";
		if (!historyFile.exists()) {
			return historyDesc.concat(": patching-history.txt cannot be " +
									"detected");
		}
		else {
			try {
				List lines = PatchFiles.readLines(historyFile);
				int n = lines.size();
				if (n > 10) {
					lines = lines.subList(n-10, n);
				}
				LineBuilder lineBuilder = new LineBuilder();
				for(Iterator it = lines.iterator(); it.hasNext();) {
					lineBuilder.append((String)it.next());
					lineBuilder.append(Constants.NEWLINE);
				}
				historyDesc = lineBuilder.toString();
			}
			catch (Exception e) {
				LOGGER.debug(e, e);
				return historyDesc.concat(
						": " + e.getMessage());
			}
		}
		return (StringUtil.isBlank(historyDesc) ? "  * Not available" : historyDesc);
	}
	
	/**
	 * Validation is skipped when the service says so, or when the context property is missing or
	 * not an integer (Integer.valueOf(null) also throws NumberFormatException).
	 */
	@SneakyThrows
	public static void validateMinimumVersion() {
		// Utility to validate the minimum version of
		// patching tool that must be used
		
		if (PatchService.isValidationSkipped()) {
			return;
		}
		
		PatchingContext context = (PatchingContext) PatchService.getContext();
		
		Properties p = context.getProperties();
		
		final String key = "patching.tool.min.version";
		final String minVersionStr = p.getProperty(key);
		
		int minVersionInt = -1;
		
		try {
			minVersionInt = Integer.valueOf(minVersionStr);
		} catch (NumberFormatException e) {
			
			LOGGER.debug("Minimum required Patching Tool version cannot be determined. Skip validation.", e);
			return;
		}
		
		// A tool version at or above the minimum passes; a lower one throws, which SneakyThrows
		// lets escape without a throws clause.
		if (PatchUtil.getPatchingToolVersion() < minVersionInt) {
			
			final String message = "Patching Tool " + getPatchingToolVersionDisplayName() + " is outdated. Please update to the latest version.";
			throw new PatchValidationException(message);
		}
	}
	
	/**
	 * File paths of all installable patches are validated before any patch is installed; any
	 * exception from an install is wrapped in PatchInstallException and the remaining patches are
	 * not attempted.
	 */
	@SneakyThrows
	public static void installPatches(Patch[] patches, String path) {
		// validate file paths
	    TFileWrapper.validateFilePaths(getFilePaths(patches, true));
	    try {
	      for (Patch patch : patches) {
	        if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
	          patch.install(path);
	        }
	      }
	    } catch (Exception pe) {
	      throw new PatchInstallException(pe); 
	    }
	}
	
	public static void installAll(Patch[] patches) {
		installPatches(patches, "");
	}
	
	/**
	 * An OVERRIDDEN patch is discarded when each of its plain fixes is also fixed by some
	 * installable patch; the fix list is sorted first because binarySearch needs sorted input.
	 */
	private static void markOverriddenPatches( Patch[] patches) {
		String[] fixes = getFixedNames(patches);
		Arrays.sort(fixes);
		
		for( Patch patch : patches ) {
			if (patch.getStatus() == PatcherConstants.STATE_OVERRIDDEN) {
			
				boolean overridden = true;

				for (String fix : patch.getFixes(patches)) {
					if (!fix.contains("=") && 
						Arrays.binarySearch(fixes, fix) < 0 ) {
						overridden = false;
					}
				}
				
				if (overridden) {
					patch.setStatus(PatcherConstants.STATE_DISCARDED);
					patch.appendNote(
						"The patch had been overridden and the same issues " +
						"were fixed by other patches.");
				}
			}
		}
	}
	
	/**
	 * Compares each installable or overridden patch only with later installable patches; when
	 * every plain fix of the earlier patch is matched by them, it is discarded. For example, an
	 * earlier patch fixing {"A-1#2"} is discarded if a later patch fixes "A-1".
	 */
	private static boolean markSameIssuePatches(Patch[] patches) {

		boolean recheckRequired = false;
		
		for (int i = 0; i < patches.length; i++) {
		
			Patch patch = patches[i];
			
			if ((patch.getStatus() != PatcherConstants.STATE_INSTALLABLE && patch.getStatus() != PatcherConstants.STATE_OVERRIDDEN)
				|| patch.getIssues() == null || patch.getIssues().length == 0) {
				continue;
			}
			
			Set sameIssues = new HashSet();
			Set patchesWithSameIssues = new HashSet();

			for (int j = i+1; j < patches.length; j++) {
				
				Patch comparedPatch = patches[j];
				
				if (comparedPatch.getStatus() != PatcherConstants.STATE_INSTALLABLE
					|| comparedPatch.getIssues() == null || comparedPatch.getIssues().length == 0) {
					
					continue;
				}
				
				for (String comparedIssue : comparedPatch.getFixes(patches)) {
					for (String issue : patch.getFixes(patches)) {
						if (matchesIssue(issue, comparedIssue)) {
							sameIssues.add(issue);
							patchesWithSameIssues.add(comparedPatch);
						}
					}
				}
			}
			
			// Compares counts of plain fixes: all of the earlier patch's plain fixes must have
			// appeared in sameIssues for the sizes to be equal.
			Set fixedIssues = withoutAssignmentsArray(patch.getFixes(patches));
			Set fixedIssuesWithoutAssignments = withoutAssignments(sameIssues);

			// every fix without assignment is also fixed by a later patch
			if (fixedIssues.size() == fixedIssuesWithoutAssignments.size() ) {
				patch.setStatus(PatcherConstants.STATE_DISCARDED);
				patch.appendNote( "the same issues were fixed in the following patch(es): " +
						StringUtil.join(patchesWithSameIssues.toArray(), ", ") );
				
				recheckRequired = true;
			}
		}
		
		return recheckRequired;
	}
	
	/**
	 * Loops until a full pass changes nothing, because a patch marked MISSING_REQUIREMENTS can
	 * make the requirements of other patches fail; returns true if any patch was marked.
	 */
	private static boolean checkRequirements(Patch[] patches) {

		boolean recheck = true;
		boolean recheckRequired = false;
		
		while(recheck){
			recheck = false;
	
			for (int i = patches.length - 1; i >= 0; i--) {
				if (patches[i].getStatus() != PatcherConstants.STATE_INSTALLABLE) {
					continue;
				}
	
				Patch patch = patches[i];
	
				if ( StringUtil.isBlank(patch.getRequirementsText()) ) {
					continue;
				}
	
				// Requirements are comma-separated; the first one that fails marks the patch and
				// stops checking the rest.
				for ( String requirementStr : patch.getRequirementsText().split(",") ) {
	
				  Requirement requirement = new Requirement(requirementStr);
	
	              if ( !requirement.isSatisfiedBy(patches, patch) ) {
	                patch.setStatus(PatcherConstants.STATE_MISSING_REQUIREMENTS);
	                patch.appendNote("problem with requirements: " + requirement);
	                break;
	              }
	            }
	            if ( patch.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
	                recheck = true;
	                recheckRequired = true;
	            }
			}
		}

		return recheckRequired;
	}
	
	/**
	 * Only installable patches that are not already deployed are checked; such a patch whose
	 * plugin cannot be found is marked STATE_MISSING_PLUGIN.
	 */
	private static void markUndeployedPlugins(Patch[] patches, Plugin[] plugins ) {
		
		for (Patch patch : patches) {
			
			if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
				continue;
			}
	
			if( patch.isDeployed() ) {
				continue;
			}
			
			Plugin plugin = PatchService.findPlugin(patch, plugins);
			if( plugin == null ){
				patch.setStatus(PatcherConstants.STATE_MISSING_PLUGIN);
				patch.appendNote("The patch would fix the " +
									patch.getPluginName() + 
									" plugin, but the plugin is not yet deployed.");
			}
		}
	}
	
	/**
	 * With no known server version nothing is checked; otherwise an installable patch whose
	 * version string is not exactly equal is marked STATE_WRONG_VERSION.
	 */
	private static void markVersionMismatches(SortedSet patchSet, String serverVersion) {

	    if (serverVersion == null) {
	      return;
	    }
	
	    for(Iterator iterator = patchSet.iterator(); iterator.hasNext();){
	
	      Patch patch = (Patch) iterator.next();
	
	      if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE ||
	    		  serverVersion.equals(patch.getVersion())) {
	
	    	  continue;
	      }
	
	      patch.setStatus(PatcherConstants.STATE_WRONG_VERSION);
	      patch.appendNote("requires version " + patch.getVersion());
	      
	    }
	  }
	
	/**
	 * The latest patch is the last installable one in array order; every other installable patch
	 * that isIncompatible judges against it is marked OVERRIDDEN. Returns true when any patch was
	 * marked, so validatePatches runs another pass.
	 */
	private static boolean markIncompatibleBundles( Patch[] patches ) {
	    
		Patch latestPatch = null;
        
		// find latest patch
	    for( int i = patches.length - 1; i >= 0; i-- ) {
	      if( patches[i].getStatus() == PatcherConstants.STATE_INSTALLABLE ) {
	    	  latestPatch = patches[i];
	    	  break;
	      }
	    }
	    
	    if( latestPatch==null ) {
	      return false;
	    }
	    
	    boolean recheck = false;
	
	    for( Patch patch : patches ) {
	      if( patch.getStatus() != PatcherConstants.STATE_INSTALLABLE ||
	        patch==latestPatch ) {
	
	        continue;
	      }
	      
	      if( isIncompatible(patch, latestPatch) ) {
	        patch.setStatus(PatcherConstants.STATE_OVERRIDDEN);
	        patch.appendNote("Cannot be installed as it's not compatible with " +
	          latestPatch.getDisplayName());
	        recheck = true;
	      }
	      else if( isIncompatible(patch, patch) ) {
	        patch.setStatus(PatcherConstants.STATE_OVERRIDDEN);
	        patch.appendNote("Cannot be installed as it's not compatible with " +
	          latestPatch.getDisplayName());
	        recheck = true;
	      }
	    }
	    return recheck;
	  }

	  /**
	   * The patch version must parse as an integer or parseInt throws. Below 7000, any
	   * portal-bundle latest patch is incompatible; from 7000 up, only a non-cumulative patch
	   * against a portal-bundle latest one is. For example, version "6210" against a portal bundle
	   * returns true.
	   */
	  private static boolean isIncompatible(Patch patch, Patch latestPatch) {
		  
		int version = Integer.parseInt(patch.getVersion());
	    if(version < 7000 ){
	      if ( latestPatch.isPortalBundle() ) {
	        return true;
	      }
	    }
	    else {
	      if ( latestPatch.isPortalBundle() && patch.isCumulative() == false ) {
	        return true;
	      }
	    }
	    return false;
	  }
	
	  private static void markTunnelWebPath( SortedSet patchSet, PatchSettings settings ) {
		  
	    for( Iterator iterator = patchSet.iterator(); iterator.hasNext();){
	      Patch patch = (Patch) iterator.next();
	      if (patch.needsTunnelWebPath()) {
	        if ( !settings.hasTunnelWebPath() )	{
	        	patch.setStatus(PatcherConstants.STATE_MISSING_TUNNEL_WEB);
	        	patch.appendNote("Requires the path for tunnel-web." +
	              " Please set the tunnel.web.path" +
	              " variable in the configuration.");
	        }
	      }
	    }
	  }
	
	  /**
	   * Reads cache/patching-tool-info.xml under the working directory; a missing file throws
	   * FileNotFoundException, which SneakyThrows lets propagate.
	   */
	  @SneakyThrows
	  private static Map readServicePackInfo(PatchSettings settings) {

		  TFile servicePackFolder = new TFileWrapper(System.getProperty("user.dir") + "/cache").getFile();
	      TFile servicePackFile = new TFileWrapper(servicePackFolder.getCanonicalPath() + "/patching-tool-info.xml").getFile();
	      
	      FileInputStream stream = new FileInputStream(servicePackFile);
	      NodeList nodeList;
	      try {
	          Document doc = XmlUtil.parse(stream);
	          nodeList = doc.getElementsByTagName("service-pack");
	      } finally {
	          // The stream is closed as soon as parsing ends; the parsed NodeList stays usable
	          // because the document is already in memory.
	          PatchFiles.closeQuietly(stream);
	      }
	      
	      // Reverse ordering puts the highest service pack number first, which
	      // findMatchingServicePack relies on when it takes the first match.
	      Map servicePacks = new TreeMap(Collections.reverseOrder());

	      String currentVersion = settings.getVersion();
	      for (int i = 0; i < nodeList.getLength(); i ++) {
	    	  
	    	  Node servicePack = nodeList.item(i);
	    	  Node parentVersion = servicePack.getParentNode();
	    	  // Only service packs whose parent element has a "version" value equal to the server
	    	  // version are kept; the name must be an integer or parseInt throws.
	    	  if (currentVersion.equals(XmlUtil.getElementValue(parentVersion, "version"))) {
	    		  
		    	  int servicePackName = Integer.parseInt(XmlUtil.getElementValue(servicePack, "name"));
		    	  String[] fixedIssuesInServicePack = XmlUtil.getElementText(servicePack, "fixed-issues").split(",");

		    	  servicePacks.put(servicePackName, fixedIssuesInServicePack);

	    	  }
	      }
	      
	      return servicePacks;
	  }
	  
	  /**
	   * Returns the text after PATCH_LEVEL_PREFIX on the last line, or on the line before it when
	   * the last line is blank; a missing or unreadable file, an empty file or a line without the
	   * prefix gives "".
	   */
	  private static String readPatchLevel(final String path) {
	    
		  TFile patchLevelFile = new TFile(path);
		  
	      if (!patchLevelFile.exists()) {
	        return "";
	      }
	      
	      List/*<String*/ lines = new ArrayList/*<String>*/();
	
	      try {
	    	  lines = PatchFiles.readLines(patchLevelFile);
	        }
	        catch (IOException ex) {
	        	LOGGER.debug(ex, ex);
	        	return "";
	        }

	        if (lines.isEmpty()) {
	          return "";
	        }
	        
	        String lastLine = (String)lines.get(lines.size() - 1);

	        if (StringUtil.isBlank(lastLine) && lines.size() >= 2) {
	          lastLine = (String)lines.get(lines.size() - 2);
	        }
	        
	        final int patchLevelStart = lastLine.indexOf(Labels.PATCH_LEVEL_PREFIX);
	    
	        if( patchLevelStart != -1 && patchLevelStart <= lastLine.length()) {
	        	return lastLine.substring(patchLevelStart + (Labels.PATCH_LEVEL_PREFIX).length());
	        }
	
	      return "";
	    }
}
