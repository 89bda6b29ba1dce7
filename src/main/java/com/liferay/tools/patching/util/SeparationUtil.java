/*
 * Handles installations whose patching data has been separated out: it builds the path of a
 * separation archive in the patches folder, loads a binary product's Separation descriptor, and
 * blocks commands that need the missing data. validateSeparation gets the product from ProductUtil
 * and lets source products and the apply, info and setup actions through; any other action on a
 * separated product throws an exception whose message comes from getSeparationWarningMsg.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.Separation;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.exceptions.ProductConsistencyException;
import com.liferay.tools.patching.exceptions.SeparationException;
import com.liferay.tools.patching.kernel.StringBundler;
import com.liferay.tools.patching.product.BinaryProduct;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is the utilities for the separation feature.
 */
public class SeparationUtil {

	/**
	 * @param name Separation name, placed between 'liferay-patching-files-' and '.zip'
	 */
	public static String constructPatchingFilePath(String name) {
		// Example: a name of x with patches folder patches gives
		// patches/liferay-patching-files-x.zip/, with a slash after the zip name.
		StringBundler sb = new StringBundler(6);
		sb.append(Configuration.getPatchesFolder());
		sb.append("/");
		sb.append("liferay-patching-files-");
		sb.append(name);
		sb.append(".zip");
		sb.append("/");
		return sb.toString();
	} // constructPatchingFilePath

	/**
	 * Get the Separation object.
	 */
	public static Separation getSeparation(BinaryProduct product) throws Exception {
		// Stays null for a product that is not separated, so callers must handle a null return.
		Separation separation = null;

		if (product.isSeparated()) {
			try {
				separation = new Separation(product.getSeparatedXMLFile());
			} catch (SeparationException e) {
				// Logs which descriptor file failed, then rethrows so the caller still sees the
				// SeparationException.
				_log.error("Problem with the separator descriptor file: " + product.getSeparatedXMLFile().getCanOrAbsPath());
				throw e;
			}
		} else {
			_log.debug("Separation descriptor is not available: " + product.getSeparatedXMLFile().getCanOrAbsPath());
		}

		return separation;
	} // getSeparation

	/**
	 * Construct the warning message for a separated product.
	 */
	public static String getSeparationWarningMsg(Separation separation) {
		String msg = "Please copy the liferay-patching-files-" + separation.getName() + ".zip file into ";

		// Official separations are downloaded rather than copied, so only the first half of the
		// message changes; the ending is shared.
		if (separation.isOfficial()) {
			msg = "Please download the \'" + separation.getName() + "\' Patching Data file from the Customer Portal to ";
		}

		StringBundler sb = new StringBundler(3);
		sb.append("This installation does not include data for patching. ");
		sb.append(msg);
		sb.append("the \"patches\" folder and run patching-tool setup.");
		return sb.toString();
	} // getSeparationWarningMsg

	/**
	 * Check the consistency and validation of the given separation.
	 */
	public static void validateSeparation(Command command) throws Exception {
		if (ProductUtil.isSourceProduct()) {
			return;
		}

		// These commands are allowed on a separated installation
		List<String> allowedActions = Arrays.asList("apply", "info", "setup");

		// Reaching this line means the product is not a source product, and the cast takes it to
		// be a BinaryProduct.
		BinaryProduct product = (BinaryProduct) ProductUtil.getProduct();
		// The separation check runs only for actions outside the allowed list.
		if (!allowedActions.contains(command.getAction()) && product.isSeparated()) {
			String msg = getSeparationWarningMsg(getSeparation(product));
			throw new ProductConsistencyException(msg);
		}
	} // validateSeparation

	private static Logger _log = Logger.getLogger(SeparationUtil.class);

} // SeparationUtil
