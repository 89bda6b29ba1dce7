package com.liferay.tools.patching;

/**
 * Marks the exceptions which occurs for some general problem related to the
 * patching. These issues should be handled by the user.
 */
public final class PatchingException extends Exception {

	/**
	 * Creates an empty exception.
	 */
	public PatchingException() {
	}

	/**
	 * Creates a patching exception with the given message.
	 *
	 * @param message the exception message
	 */
	public PatchingException(String message) {
		// Only a message is kept. Unlike PatchingToolException, this type has no constructor that
		// takes a cause.
		super(message);
	}

}
