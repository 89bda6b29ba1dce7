/*
 * Implements list-customizations. Once the configuration check passes, it walks every plugin of
 * the product and prints the name of each plugin that has custom JSPs or ext changes. Each item
 * follows on its own indented line, tagged (hook) or (ext). The command returns 0 once the product
 * loads.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.Plugin;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.ProductUtil;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * This class executes the {@code list-customizations} command.
 */
public class ListCustomizationsAction implements PatchingAction {

	@Override
	@SneakyThrows
	public int run( Command command) {
		Configuration.failIfNotConfigured();

		Product product = ProductUtil.getProduct();

		Plugin[] plugins = product.listPlugins();

		for (Plugin plugin : plugins) {
			String[] customJsps = plugin.getCustomJsps();
			String[] extChanges = plugin.getExtChanges();

			// A plugin with no customizations produces no output, not even its name.
			if (customJsps.length > 0 || extChanges.length > 0) {
				_log.info(plugin.getName() + ": ");

				for (String customJsp : customJsps) {
					_log.info("  " + customJsp + " (hook)");
				}

				for (String extChange : extChanges) {
					_log.info("  " + extChange + " (ext)");
				}
			}
		}

		return 0;
	}

	private static Logger _log = Logger.getLogger(
		ListCustomizationsAction.class);

}
