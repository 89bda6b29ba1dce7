/*
 * Looks up plugins by module id, either directly or through a patch's module ids, turns dependency
 * lists into slash-prefixed file paths, and rewrites ext plugin paths to WAR_PATH or
 * GLOBAL_LIB_PATH locations.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.product.Plugin;
import com.liferay.tools.patching.product.PluginDependency;

import java.util.HashSet;
import java.util.Set;

public class PluginUtil {

	/**
	 * Each plugin path gets a leading slash, and the set removes duplicates.
	 */
	public static Set<String> getFullFileReplacements(PluginDependency[] pluginDependencies) {
		Set<String> fullFilesList = new HashSet<String>();
		for (PluginDependency pluginDependency : pluginDependencies) {
			fullFilesList.add("/" + pluginDependency.getPluginPath());
		} // for
		return fullFilesList;
	}

	/**
	 * Linear scan that returns the first plugin with an equal module id; an id that
	 * StringUtil.isNull rejects returns null without scanning.
	 */
	public static Plugin getPluginById(String id, Iterable<Plugin> plugins) {
		if (StringUtil.isNull(id)) {
			return null;
		}
		for (Plugin plugin : plugins) {
			if (id.equals(plugin.getModuleId())) {
				return plugin;
			}
		}
		return null;
	}

	public static Plugin getPluginById(String id, Plugin[] plugins) {
		if (StringUtil.isNull(id)) {
			return null;
		}
		for (Plugin plugin : plugins) {
			if (id.equals(plugin.getModuleId())) {
				return plugin;
			}
		}
		return null;
	}

	/**
	 * Tries the patch's module ids in order and returns the first plugin match; null module ids or
	 * no match both give null.
	 */
	public static Plugin getPluginByPatch(Patch patch, Plugin[] plugins) {
		if (patch.getModuleIds() == null) {
			return null;
		}
		for (String moduleId : patch.getModuleIds()) {
			Plugin plugin = PluginUtil.getPluginById(moduleId, plugins);
			if (plugin != null) {
				return plugin;
			}
		}
		return null;
	}

	public static boolean isPortal(String moduleId) {
		if (moduleId != null && moduleId.equals("portal")) {
			return true;
		}
		return false;
	}

	/**
	 * oldSubs and newSubs pair by index, so both arrays must keep the same length and order.
	 */
	public static String translateExtPath(String extPath) {
		String[] oldSubs = {"WEB-INF/ext-impl/ext-impl.jar",
				"WEB-INF/ext-service/ext-service.jar",
				"WEB-INF/ext-util-bridges/ext-util-bridges.jar",
				"WEB-INF/ext-util-java/ext-util-java.jar",
				"WEB-INF/ext-util-taglib/ext-util-taglib.jar",
				"WEB-INF/ext-web/docroot",
			};
		String[] newSubs = {"WAR_PATH/WEB-INF/lib/portal-impl.jar",
				"GLOBAL_LIB_PATH/portal-service.jar",
				"WAR_PATH/WEB-INF/lib/util-bridges.jar",
				"WAR_PATH/WEB-INF/lib/util-java.jar",
				"WAR_PATH/WEB-INF/lib/util-taglib.jar",
				"WAR_PATH",
			};
		return StringUtil.replaceFirst(extPath, oldSubs, newSubs);
	}
}
