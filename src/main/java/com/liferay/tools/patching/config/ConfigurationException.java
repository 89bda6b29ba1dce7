package com.liferay.tools.patching.config;

/**
 * Thrown by PatchingConfig.load when the patches folder cannot be found.
 */
public final class ConfigurationException extends Exception {
	public ConfigurationException() {
	}

	public ConfigurationException(String msg) {
		super(msg);
	}

	public ConfigurationException(Throwable e) {
		super(e);
	}
}
