/*
 * Builds new HashSets from two sets and leaves both inputs unchanged; a null argument on either
 * side yields an empty set.
 */
package com.liferay.tools.patching.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtil {

	/**
	 * Example: {a, b, c} and {b, d} give {a, c} here, and {b} from getIntersection.
	 */
	public static Set getAsymmetricDifference(Set stringSet1, Set stringSet2) {
		if ((stringSet1 == null) || (stringSet2 == null)) {
			return new HashSet<>();
		}

		Set<String> difference = new HashSet<>();

		difference.addAll(stringSet1);

		difference.removeAll(stringSet2);

		return difference;
	}

	public static Set getIntersection(Set stringSet1, Set stringSet2) {
		if ((stringSet1 == null) || (stringSet2 == null)) {
			return new HashSet<>();
		}

		Set<String> intersection = new HashSet<>();

		intersection.addAll(stringSet1);
		intersection.retainAll(stringSet2);

		return intersection;
	}

}
