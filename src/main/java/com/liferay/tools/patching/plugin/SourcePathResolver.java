/*
 * Maps a patch path onto the source tree: properties/x.properties goes to
 * portal-impl/src/x.properties under the source path, and any other path is appended to the source
 * path.
 */
package com.liferay.tools.patching.plugin;

import com.liferay.tools.patching.config.PatchingConfig;

public final class SourcePathResolver implements PathResolver {

	public final String resolve(final String path) {
		if (path.startsWith("properties") && path.endsWith(".properties")) {
			final StringBuilder sb = new StringBuilder(7);
			sb.append(PatchingConfig.getSourcePath());
			sb.append("/");
			sb.append("portal-impl");
			sb.append("/");
			sb.append("src");
			sb.append("/");
			sb.append(path.substring("properties".length() + 1));
			return sb.toString();
		} else {
			return PatchingConfig.getSourcePath() + "/" + path;
		}
	}

}
