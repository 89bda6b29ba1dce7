package com.liferay.tools.patching;

/**
 * Thrown when a needed patch is not available.
 */
public final class MissingPatchException extends InvalidPatchException {
}
