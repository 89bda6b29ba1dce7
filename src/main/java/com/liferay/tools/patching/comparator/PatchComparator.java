/*
 * Orders patches by product version, then by numeric id when both versions are equal or both null.
 */
package com.liferay.tools.patching.comparator;

import com.liferay.tools.patching.patch.Patch;

import java.util.Comparator;
import java.util.Objects;

public class PatchComparator implements Comparator<Patch> {

	@Override
	public int compare(Patch patch1, Patch patch2) {
		String productVersion1 = patch1.getProductVersion();

		String productVersion2 = patch2.getProductVersion();

		if (Objects.equals(productVersion1, productVersion2)) {
			int patchId1 = patch1.getId();

			int patchId2 = patch2.getId();

			if (patchId1 == patchId2) {
				return 0;
			}
			else if (patchId1 > patchId2) {
				return 1;
			}
			else {
				return -1;
			}
		}

		// Reached only for differing versions; this is plain string order, so "7.10" sorts before
		// "7.2".
		return productVersion1.compareTo(productVersion2);
	}

}
