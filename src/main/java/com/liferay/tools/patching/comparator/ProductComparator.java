package com.liferay.tools.patching.comparator;

import com.liferay.tools.patching.plugin.PluginDescriptor;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
public final class ProductComparator implements Comparator {

	/**
	 * Compares two plugin descriptors.
	 * 1. Compares the names of the two plugins.
	 * 2. If the names of the plugins are the same, compares the directories.
	 */
	public final int compare(Object o1, Object o2) {
		PluginDescriptor p1 = (PluginDescriptor) o1;
		PluginDescriptor p2 = (PluginDescriptor) o2;

		// Name comparison decides first; the directory only breaks ties.
		int result = p1.getName().compareTo(p2.getName());

		if (result == 0) {
			result = p1.getDirectory().compareTo(p2.getDirectory());
		}

		return result;
	}

}
