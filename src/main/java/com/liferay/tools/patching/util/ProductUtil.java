/*
 * Gives shared access to the product. getProduct builds one Product on its first call and returns
 * the same cached instance afterwards. getModuleAttributes collects the files under the configured
 * OSGi base path and returns the attributes map that ModuleFileProcessor builds from them.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.modules.ModuleFileProcessor;
import com.liferay.tools.patching.product.BinaryPathTranslator;
import com.liferay.tools.patching.product.PathTranslator;
import com.liferay.tools.patching.product.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class ProductUtil {

	public static Map<String, Attributes> getModuleAttributes() {
		String osgiBase = Configuration.getOSGiBasePath();

		List<File> files = new ArrayList<>();

		_log.debug("Looking for module files at " + osgiBase);

		FileUtil.listFiles(files, osgiBase);

		ModuleFileProcessor moduleFileProcessor = new ModuleFileProcessor(files);

		return moduleFileProcessor.getModuleAttributesMap();
	}

	@SneakyThrows
	public static Product getProduct() {
		if (_product != null) {
			return _product;
		}

		_product = new Product();
		_translator = new BinaryPathTranslator();

		return _product;
	}

	private static Logger _log = Logger.getLogger(ProductUtil.class);

	private static PathTranslator _translator;
	private static Product _product;

}
