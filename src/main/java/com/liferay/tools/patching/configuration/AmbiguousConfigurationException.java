/*
 * A ConfigurationException subtype whose four constructors pass their arguments straight to the
 * matching superclass constructor.
 */
package com.liferay.tools.patching.configuration;

public class AmbiguousConfigurationException extends ConfigurationException {

	public AmbiguousConfigurationException() {
		super();
	}

	public AmbiguousConfigurationException(String message) {
		super(message);
	}

	public AmbiguousConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AmbiguousConfigurationException(Throwable cause) {
		super(cause);
	}

}
