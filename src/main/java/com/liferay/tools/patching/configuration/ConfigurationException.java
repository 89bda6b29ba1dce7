package com.liferay.tools.patching.configuration;

/**
 * Thrown by Configuration.load when the patches folder cannot be found.
 */
public class ConfigurationException extends Exception {
	public ConfigurationException() {
	}

	public ConfigurationException(String msg) {
		super(msg);
	}

	public ConfigurationException(String msg, Throwable e) {
		super(msg, e);
	}

	public ConfigurationException(Throwable e) {
		super(e);
	}
}
