/*
 * Contract for a patchable target: its name, type and version, the fixes and patches it has
 * installed, its plugin descriptors, and the install, rollback and forced revert steps.
 */
package com.liferay.tools.patching.plugin;

import com.liferay.tools.patching.Patch;

public interface Installation {

	public void forceRevert();

	public String getBackupPath(String patchId, String path);

	public String getName();

	public String[] getInstalledFixes();

	public String getSourceFolder();

	public String[] getInstalledPatches();

	public String getType();

	public String getVersion();

	public void install(Patch[] patches);

	public boolean isSourceBased();

	public PluginDescriptor[] getPluginDescriptors();

	public void rollback();

}
