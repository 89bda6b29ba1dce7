package com.liferay.tools.patching.comparator;

import com.liferay.tools.patching.Patch;

import java.util.Comparator;

/**
 * Comparator method used to compare the ranks of two patches. It uses the
 * class {@link VersionComparator} to compare the ranks.
 */
public class PatchRankComparator implements Comparator<Patch> {

    @Override
    public int compare(Patch patch1, Patch patch2) {
        // Ranks are compared as versions rather than as plain strings. The single shared
        // comparator is used from every instance.
        return _versionComparator.compare(patch1.getRank(), patch2.getRank());
    }

    private static VersionComparator _versionComparator =
            new VersionComparator();
}
