package com.liferay.tools.patching.comparator;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
public final class VersionComparator implements Comparator {

	/**
	 * Compares the versions specified by the parameters.
	 * Returns:
	 * 0	If all the relevant parts of the versions are equal
	 * 1	If the first parameter's version is newer
	 * -1	If the second parameter's version is newer
	 */
	public static int compareVersions(String v1, String v2) {
		String[] v1s = v1.split("\\.");
		String[] v2s = v2.split("\\.");

		for (int i = 0; i < v1s.length; i++) {
			long l1 = Long.parseLong(v1s[i]);
			long l2 = Long.parseLong(v2s[i]);

			// If a version part of v1 is smaller than a part of v2, v2 is
			// newer (2.0.0 < 2.1.0).

			if (l1 < l2) {
				return -1;
			}

			// If a version part of v1 is bigger than a part of v2, v1 is
			// newer (2.1.0 > 2.0.1).

			if (l1 > l2) {
				return 1;
			}

			// If v1 and v2 are the same until now and v1 has more parts than
			// v2, v1 is newer (2.3.1 > 2.3).

			if (v2s.length == i + 1 && v1s.length > v2s.length) {
				return 1;
			}
		}

		// If v1 and v2 are the same until now and v2 has more parts than
		// v1, v2 is newer (2.3 < 2.3.1).

		if (v1s.length < v2s.length) {
			return -1;
		}

		// v1 equals v2

		return 0;
	}

	/**
	 * Lets version strings be sorted through a standard Comparator.
	 */
	public final int compare(Object o1, Object o2) {
		String v1 = (String) o1;
		String v2 = (String) o2;

		return compareVersions(v1, v2);
	}

}
