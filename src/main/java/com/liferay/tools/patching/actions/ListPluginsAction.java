/*
 * Lists the plugins of the configured product, logging one "name :: moduleId" line each, after
 * confirming configuration exists; it always returns 0, and checked exceptions escape through
 * Lombok's @SneakyThrows.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.Plugin;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.ProductUtil;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class ListPluginsAction implements PatchingAction {

	@Override
	@SneakyThrows
	public int run(Command command) {
		
		Configuration.failIfNotConfigured();
		
		Product product = ProductUtil.getProduct();
		Plugin[] plugins = product.listPlugins();
		
		for (Plugin plugin : plugins){
			_log.info(plugin.getName() + " :: " + plugin.getModuleId());
		}
		
		return 0;
	}
	
	private static Logger _log =  Logger.getLogger(ListPluginsAction.class);

}
