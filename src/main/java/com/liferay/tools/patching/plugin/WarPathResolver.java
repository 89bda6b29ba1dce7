/*
 * Maps patch paths onto a war root: WAR_PATH/x becomes root/x, and properties/x.properties goes
 * under root/WEB-INF/lib/portal-impl.jar. Other paths are returned unchanged.
 */
package com.liferay.tools.patching.plugin;

public final class WarPathResolver implements PathResolver {
 
 public WarPathResolver(final String path) {
  this.rootPath = path;
 }
 
 public final String resolve(final String path) {
  if (path.startsWith("WAR_PATH")) {
   return rootPath + "/" + path.substring("WAR_PATH".length() + 1);
  } else if (path.startsWith("properties") && path.endsWith(".properties")) {
   return rootPath + "/WEB-INF/lib/portal-impl.jar" + "/" + path.substring("properties".length() + 1);
  } else {
   return path;
  }
 }
 
 private String rootPath;
 
}
