/*
 * Parses one requirement text from a patch's requirements list into a comparator, component and
 * version, or into a "fix for" issue. It then tests that requirement against other patches.
 * checkRequirements(String, int, String[]) gives a three-way verdict for one patch. The two public
 * checks scan patches in order, and the first non-null verdict decides. If no verdict is reached,
 * the result depends on the comparator.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatchRequirement {

	public PatchRequirement(String requirement) {
		requirement = requirement.trim();

		if (requirement.startsWith(FIX_FOR)) {
			_comparator = FIX_FOR;
			// Skips the prefix plus one separator character, so "fix for ISSUE-1" yields issue
			// "ISSUE-1".
			_issue = requirement.substring(FIX_FOR.length() + 1);
		}
		else {
			// find() is used, so extra text around the match is allowed. For "hotfix>=12" the
			// groups are "", "hotfix", ">=" and "12".
			Matcher m = _pattern.matcher(requirement);

			if (!m.find()) {
				throw new IllegalArgumentException();
			}

			// A leading "!" overrides the operator that follows, so "!hotfix>=3" becomes
			// comparator "!" with version 3.
			if (m.group(1).equals("!")) {
				_comparator = "!";
			}
			else if(m.group(3).equals("-")) {
				// "-" means exact match, so "hotfix-3" requires version 3.
				_comparator = "=";
			}
			else {
				_comparator = m.group(3);
			}

			_component = m.group(2);
			_version = Integer.parseInt(m.group(4));
		}
	}

	/**
	 * Works on patch name strings with no fixed issues, so a "fix for" requirement can never be
	 * met here.
	 */
	public boolean checkApplyRequirement(String[] patches) {
		for (String patch : patches) {
			PatchName patchName = new PatchName(patch);

			Boolean currentPatchCheck = checkRequirements(
				patchName.getComponent(), patchName.getVersion(), null);

			if (currentPatchCheck != null) {
				return currentPatchCheck.booleanValue();
			}
		}

		// When no patch gives a verdict, "!", "<" and "<=" pass, while "=", ">", ">=" and "fix
		// for" fail.
		if ((_comparator.charAt(0) != '>') && (_comparator.charAt(0) != '=') &&
			!_comparator.equals(FIX_FOR)) {

			return true;
		}

		return false;
	}

	public boolean checkRequirements(Patch[] patches, Patch actual) {
		for (Patch patch : patches) {
			// Only installable patches other than actual, compared by manifest id, are considered.
			if ((patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) &&
				!patch.getManifestId().equals(actual.getManifestId())) {

				Boolean currentPatchCheck = checkRequirements(
					patch.getComponent(), patch.getVersion(),
					patch.getFixedIssues());

				if (currentPatchCheck != null) {
					return currentPatchCheck.booleanValue();
				}
			}
		}

		if ((_comparator.charAt(0) != '>') && (_comparator.charAt(0) != '=') &&
			!_comparator.equals(FIX_FOR)) {

			return true;
		}

		return false;
	}

	/**
	 * Returns TRUE or FALSE when this patch decides the requirement, and null when it says
	 * nothing.
	 */
	public Boolean checkRequirements(
		String component, int version, String[] fixedIssues) {

		if (_comparator.equals(FIX_FOR) && (fixedIssues != null)) {
			for (String fixedIssue : fixedIssues) {
				if (fixedIssue.equals(_issue)) {
					return Boolean.TRUE;
				}
			}
		}

		// A "fix for" requirement has no component, so for it this branch is skipped and the
		// result is null.
		if (component.equals(_component)) {
			if (_comparator.equals("=")) {
				if (version == _version) {
					return Boolean.TRUE;
				}
			}
			else if (_comparator.equals("!")) {
				// "!" can only veto, with FALSE; a different version gives null, not TRUE.
				if (version == _version) {
					return Boolean.FALSE;
				}
			}
			else if (_comparator.equals(">")) {
				if (version > _version) {
					return Boolean.TRUE;
				}
			}
			else if (_comparator.equals(">=")) {
				if (version >= _version) {
					return Boolean.TRUE;
				}
			}
			else if (_comparator.equals("<")) {
				if (version < _version) {
					return Boolean.TRUE;
				}
			}
			else if (_comparator.equals("<=")) {
				if (version <= _version) {
					return Boolean.TRUE;
				}
			}
		}

		return null;
	}

	@Override
	public String toString() {
		if (_comparator.equals("!")) {
			return "cannot be installed together with " +
				_component + "-" + _version;
		}
		else if (_comparator.equals("=")) {
			return "requires " + _component + "-" + _version;
		}
		else if (_comparator.equals(">")) {
			return "needs newer than version " + _version + " from component " +
				_component;
		}
		else if (_comparator.equals(">=")) {
			return "needs at least version " + _version +
				" from component " + _component;
		}
		else if (_comparator.equals("<")) {
			return "cannot be installed with " + _component + " patches version " +
				_version + " or newer";
		}
		else if (_comparator.equals("<=")) {
			return "cannot be installed with " + _component + " patches newer than version " +
				_version;
		}
		else if (_comparator.equals(FIX_FOR)) {
			return "needs a patch which fixes " + _issue;
		}
		else {
			return "requirement is unkwnon";
		}
	}

	public static final String FIX_FOR = "fix for";

	/**
	 * Group 1 is an optional "!", group 2 the component (any characters but < and >), group 3 the
	 * operator, and group 4 the version digits.
	 */
	private static Pattern _pattern = Pattern.compile(
		"(!?)([^<>]+)([<>=-]+)([0-9]+)");

	private String _comparator;
	private String _component;
	private String _issue;
	private int _version;

}
