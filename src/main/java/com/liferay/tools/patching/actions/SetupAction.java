/*
 * Completes the setup of a binary product. If a separation is found, it first brings back the
 * patch files and backups that the separate action moved into a patching file. The patching file
 * is verified before anything is copied out. The patch files then go back to the patches folder
 * and the backups beside the product backup file. After that the separation properties and
 * descriptor are removed. Finally the product's patcher properties are updated, and the "-clean"
 * keyword can also drop the patch directory setting.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.Separation;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.exceptions.ProductConsistencyException;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.SeparationUtil;

import java.io.IOException;
import java.util.Properties;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class SetupAction extends CheckServerIsDownAction {

	@Override
	public int runIfServerIsDown(Command command) throws Exception {

		_log.debug("Loading product and patch information...");

		if (ProductUtil.isSourceProduct()) {
			_log.error("The configuration does not point to a binary installation. It's not necessary to " +
				"run setup on source folders.");
			return 1;
		}

		_init(command);

		// The cast depends on the source-product check above having already returned for anything
		// that is not a binary installation.
		BinaryProduct product = (BinaryProduct)ProductUtil.getProduct();

		ProductUtil.validateRestoreOption();

		Separation separation = SeparationUtil.getSeparation(product);

		// A null separation means the product was never separated, so only the property update
		// below runs.
		if (separation != null) {
			_log.info("Started to process the separated artifacts...");

			// Validation comes before restoring, so nothing is copied out of a missing or failing
			// patching file. The metadata is removed only after every copy has succeeded.
			_validateSeparation(separation);

			_restoreSeparatedArtifacts(product, separation);

			_removeSeparationMetadata(product);

			_log.info("Separated artifacts restored successfully.");
		}

		try {
			product.updatePatcherProperties(_removePatchDir);
		}
		catch (Exception e) {
			_log.error(
				"Updating the properties file was unsuccessful. Please check the log files for more information.");
			_log.debug(e);

			return 1;
		}

		_log.info("Configuration was updated in the portal. Setup was successful.");

		return 0;
	}

	/**
	 * "-clean" is the only reserved keyword here; without it _removePatchDir stays false and
	 * "patch.directory" is kept.
	 */
	private void _init(Command command) {
		command.setReservedKeywords(new String[] {"-clean"});

		if (command.isSetKeyword("-clean")) {
			_removePatchDir = true;
		}
	}

	private void _removeSeparationDescriptor(BinaryProduct product)
		throws Exception {

		FileUtil.delete(product.getSeparatedXMLFile());
	}

	private void _removeSeparationMetadata(BinaryProduct product)
		throws Exception {

		_updatePatcherProperties(product);

		_removeSeparationDescriptor(product);
	}

	/**
	 * Patch files go back to the configured patches folder and backup files to the directory of
	 * the product backup file, each keeping only its file name. Existing files at those paths are
	 * overwritten by FileUtil.copy as it behaves there.
	 */
	private void _restoreSeparatedArtifacts(
			Product product, Separation separation)
		throws IOException {

		_log.info("Restoring files... ");

		for (TFile patchFile : separation.getPatchFiles()) {
			TFile restoredFile =
				new PTFile(
					Configuration.getPatchesFolder() +
						"/" + FileUtil.getFileName(
							patchFile.getCanOrAbsPath())
					).
						getFile();

			FileUtil.copy(patchFile, restoredFile);
		}

		TFile backupPath =
			new TFile(
				product.getBackupFilename("", "")).
					getParentFile();

		for (TFile backupFile : separation.getBackupFiles()) {
			TFile restoredFile =
				new PTFile(
					backupPath + "/" + FileUtil.getFileName(
						backupFile.getCanOrAbsPath())).
							getFile();

			FileUtil.copy(backupFile, restoredFile);
		}
	}

	/**
	 * Removes the "separated" and "separation.id" keys that the separate action sets, and
	 * "patch.directory" as well when "-clean" was given.
	 */
	private void _updatePatcherProperties(Product product) throws IOException {
		if (!(product instanceof BinaryProduct)) {
			return;
		}

		BinaryProduct binProd = (BinaryProduct)product;

		Properties props = binProd.readPatcherProperties();

		props.remove("separated");
		props.remove("separation.id");

		if (_removePatchDir) {
			props.remove("patch.directory");
		}

		binProd.writePatcherProperties(props);

		_log.debug("Patcher properties file has been updated");
	}

	/**
	 * Throws ProductConsistencyException with the separation warning message when the patching
	 * file is missing or verifySeparationArtifact fails; in the failing case the cause is kept and
	 * its message is logged.
	 */
	private void _validateSeparation(Separation separation)
		throws ProductConsistencyException {

		TFile patchingFile = separation.getPatchingFile();
		if (!patchingFile.exists()) {
			_log.error(
				"Missing separated artifact: " +
				patchingFile.getCanOrAbsPath());
			throw new ProductConsistencyException(
				SeparationUtil.getSeparationWarningMsg(separation));
		}

		try {
			separation.verifySeparationArtifact();
		}
		catch (Exception e) {
			_log.error(e.getMessage());

			throw new ProductConsistencyException(
				SeparationUtil.getSeparationWarningMsg(separation), e);
		}
	}

	private static Logger _log = Logger.getLogger(SetupAction.class);

	/**
	 * Also passed to updatePatcherProperties at the end of the run, so "-clean" affects both
	 * property updates.
	 */
	private boolean _removePatchDir;

}
