/*
 * A kind of InvalidPatchException, with the usual message and cause constructors.
 */
package com.liferay.tools.patching;

public final class PatchFailedException extends InvalidPatchException {
	public PatchFailedException() { super(); }
	public PatchFailedException(String message) { super(message); }
	public PatchFailedException(Throwable cause) { super(cause); }
}
