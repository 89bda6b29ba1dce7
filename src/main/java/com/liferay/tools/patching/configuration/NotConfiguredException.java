/*
 * Thrown by Configuration.failIfNotConfigured until a profile file has been loaded.
 */
package com.liferay.tools.patching.configuration;

public class NotConfiguredException extends ConfigurationException {
}
