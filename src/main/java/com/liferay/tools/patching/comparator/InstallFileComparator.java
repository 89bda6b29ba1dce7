package com.liferay.tools.patching.comparator;

import java.util.Comparator;

/**
 * Comparator which orders the files to be installed so that "~remove#"
 * entries come before "~append#" entries. All other pairs are compared
 * lexicographically.
 */
public class InstallFileComparator implements Comparator<String> {

    /**
     * A "~remove#" name always sorts before an "~append#" one, whichever argument it is, so a
     * sorted install list runs every removal ahead of the appends.
     */
    @Override
    public int compare(String file1, String file2) {
        if(file1.startsWith("~remove#")) {
            if(file2.startsWith("~remove#")) {
                return file1.compareTo(file2);
            }
            if(file2.startsWith("~append#")) {
                return -1;
            }
        } else if(file1.startsWith("~append#") && file2.startsWith("~remove#")){
            return 1;
        }
        return file1.compareTo(file2);
    }

}
