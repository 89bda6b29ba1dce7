package com.liferay.tools.patching;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requirements around patches and their application. Requirements
 * are identified by component names and build numbers, and their
 * types (depend on another component - patch, not be installed
 * with other versions of components etc.)
 */
public final class Requirement {
	private String componentName, fixName;
	private int version;
	private String operator;

	/**
	 * Group 1 is an optional "!", group 2 the component, group 3 the operator, group 4 the build.
	 * For example, "!portal=12" gives operator "!", component "portal", version 12.
	 */
	private static Pattern pattern = Pattern.compile("(!?)([^<>]+)([<>=-]+)([0-9]+)");

	/**
	 * @param _reqString a string representing a requirement,
	 *   e.g.:
	 *   - "fix for X"  --> depends on installing a patch which fixes X
	 *   - "comp=N" or "comp-N" --> requires build N of comp
	 *   - "!comp=N" --> cannot be installed together with build N of comp
	 *   - "comp>N", "comp>=N" --> needs a newer / at least build N of comp
	 *   - "comp<N", "comp<=N" --> cannot be installed with comp builds from / newer than N
	 */
	public Requirement(String _reqString) {
		// "fix for" is checked first, and the rest of the string after "fix for " becomes the fix
		// name.
		final String raw = _reqString.trim();
		if (raw.startsWith("fix for")) {
			operator = "fix for";
			fixName = raw.substring("fix for ".length());
			return;
		}
		
		Matcher matcher = pattern.matcher(_reqString.trim());
		if (matcher.find()) {
			if (matcher.group(1).equals("!")) {
				operator = "!";
			} else {
				// A "-" is turned into "=", so "comp-5" means the same as "comp=5". An operator
				// like "=>" is kept as it is, and toString then reports it as unknown.
				operator = (matcher.group(3).equals("-")) ? "=" : matcher.group(3);
			}
			componentName = matcher.group(2);
			// A build number beyond the int range throws NumberFormatException.
			version = Integer.valueOf(matcher.group(4));
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public final String toString() {
		if (operator.equals("!")) {
			return "cannot be installed together with "+componentName+"-"+version;
		} else if (operator.equals("=")) {
			return "requires "+componentName+"-"+version;
		} else if (operator.equals(">")) {
			return "needs newer than version "+version+" from component "+componentName;
		} else if (operator.equals(">=")) {
			return "needs at least version "+version+" from component "+componentName;
		} else if (operator.equals("<")) {
			return "cannot be installed with "+componentName+" patches version "+version+" or newer";
		} else if (operator.equals("<=")) {
			return "cannot be installed with "+componentName+" patches newer than version "+version;
		} else if (operator.equals("fix for")) {
			return "needs a patch which fixes "+fixName;
		} else {
			return "requirement is unkwnon";
		}
	}
	
	public final boolean isSatisfiedBy(Patch[] history, Patch applicable) {
			for (Patch pkg : history) {
				// Only history entries with status 0 count, and entries with the same fix name as
				// the patch being checked are skipped.
				if (pkg.getStatus() != PatcherConstants.STATE_INSTALLABLE
						|| pkg.getFixName().equals(applicable.getFixName())) {
					continue;
				}
				
				if (operator.equals("fix for")) {
					if (pkg.getFixes() != null) {
						for (String x : pkg.getFixes()) {
							if (x.equals(fixName)) {
								return true;
							}
						}
					}
				}

				if (pkg.getComponentName().equals(componentName)) {
					if (operator.equals("=")) {
						if (pkg.getBuildNumber() == version)
								return true;
					} else if (operator.equals("!")) {
						// Any installed build that matches makes a "!" requirement fail at once.
						if (pkg.getBuildNumber() == version)
								return false;
					} else if (operator.equals(">")) {
						if (pkg.getBuildNumber() > version)
								return true;
					} else if (operator.equals(">=")) {
						if (pkg.getBuildNumber() >= version)
								return true;
					} else if (operator.equals("<")) {
						// Like "!", any installed build at or above the limit fails at once.
						if (pkg.getBuildNumber() >= version)
								return false;
					} else if (operator.equals("<=")) {
						if (pkg.getBuildNumber() > version)
								return false;
					}
				}
			}
		
		// When nothing matched, positive requirements (=, >, >=, fix for) fail. Negative ones (!,
		// <, <=) are taken as met.
		if (operator.charAt(0) == '>'
				|| operator.charAt(0) == '='
				|| operator.equals("fix for")) {
			return false;
		} else {
			return true;
		}
	}
	
}
