package com.liferay.tools.patching;

/**
 * Marks the problems caused by the tool. The patching-tool developers should
 * solve these problems.
 */
public final class PatchingToolException
	extends IncompleteDependencyException {

	/**
	 * Creates an empty exception.
	 */
	public PatchingToolException() {
	}

	/**
	 * Creates a patching tool exception with the given message.
	 *
	 * @param message the exception message
	 */
	public PatchingToolException(String message) {
		// Because this extends IncompleteDependencyException, any handler for that type also
		// catches tool faults.
		super(message);
	}

	/**
	 * Creates a patching tool exception for the given throwable.
	 *
	 * @param exp the throwable
	 */
	public PatchingToolException(Throwable exp) {
		// The throwable is passed up as the cause, so its stack trace stays attached.
		super(exp);
	}

}
