/*
 * Refreshes the plugin dependency libraries of a binary product; it is entered through
 * runIfServerIsDown of CheckServerIsDownAction.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PluginDependencyUtil;
import com.liferay.tools.patching.util.ProductUtil;

import org.apache.log4j.Logger;

/**
 * Contains all the functionalities for the update-plugins command
 *
 * */
public class UpdatePluginsAction extends CheckServerIsDownAction {

	/**
	 * Executes update-plugins command
	 *
	 * @param command                     {@link Command} object which contains
	 *                                    the parameters (no parameters are
	 *                                    expected)
	 * */

	@Override
	public int runIfServerIsDown(Command command) throws Exception {

		// Returns 1 for a product that is not binary and 0 otherwise; Liferay 7 products return
		// early with nothing changed.
		Product generalProduct = ProductUtil.getProduct();

		if (!(generalProduct instanceof BinaryProduct)) {

			_log.info(
				"You can only run the update-plugins action on binary " +
					"products.");

			return 1;
		}

		BinaryProduct product = (BinaryProduct) generalProduct;

		// For Liferay 7 the dependencies are left for the DXP startup, so nothing is loaded or
		// written here.
		if (product.isLiferay7()) {
			_log.info(
				"Deploy time dependency JARs will be updated on the DXP " +
					"startup.");

			return 0;
		}

		PluginDependency[] pluginDependencies = PluginDependencyUtil.load(
			product);

		// The dependencies are loaded for this product and then passed to updateUtils with false.
		product.updateUtils(pluginDependencies, false);

		_log.info("The plugin libraries have been updated.");

		String autoUpdatePlugins = Configuration.getProperty(
			"auto.update.plugins", "");

		// The hint file is printed only when auto.update.plugins is unset or empty.
		if ("".equals(autoUpdatePlugins)) {
			System.out.println();
			FileUtil.printFile("content/update-plugins-hint.txt");
		}

		return 0;
	}

	private static Logger _log =
		Logger.getLogger(UpdatePluginsAction.class);

}
