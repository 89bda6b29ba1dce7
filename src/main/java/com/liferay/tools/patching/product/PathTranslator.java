/*
 * Translates a path as named inside a patch into a portal installation path.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.exceptions.InvalidPathException;

public interface PathTranslator {

	public String patcherToPortal(String patcherPath)
		throws InvalidPathException;

}
