package com.liferay.tools.patching;

/**
 * Marks only those Patch dependency related problems, where the patch cannot
 * work together with the other patches.
 *
 */
public final class UnsupportedPatchException
	extends IncompleteDependencyException {
}
