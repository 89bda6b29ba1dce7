/*
 * Wraps another Installation under its own name. Source folder, type, version and plugin
 * descriptors come from the wrapped installation, while install, rollback and forced revert do
 * nothing. It reports no patches of its own and is never source based, whatever the wrapped
 * installation is.
 */
package com.liferay.tools.patching.plugin;

import com.liferay.tools.patching.Patch;

public final class DelegatingInstallation implements Installation {

	public DelegatingInstallation(final Installation delegate, final String name) {
		this.name = name;
		this.delegate = delegate;
	}

	@Override
	public final void forceRevert() {
	}

	@Override
	public final String getBackupPath(final String patchId, final String path) {
		// No backup location exists here, so this returns null for any patch id and path.
		return null;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final String[] getInstalledFixes() {
		// Reports no installed fixes or patches of its own, whatever the delegate has.
		return new String[0];
	}

	@Override
	public final String getSourceFolder() {
		return delegate.getSourceFolder();
	}

	@Override
	public final String getType() {
		return delegate.getType();
	}

	@Override
	public final String[] getInstalledPatches() {
		return new String[0];
	}

	@Override
	public final String getVersion() {
		return delegate.getVersion();
	}

	@Override
	public final void install(final Patch[] patches) {
	}

	@Override
	public final boolean isSourceBased() {
		return false;
	}

	@Override
	public final PluginDescriptor[] getPluginDescriptors() {
		return delegate.getPluginDescriptors();
	}

	@Override
	public final void rollback() {
	}

	private String name;
	private Installation delegate;

}
