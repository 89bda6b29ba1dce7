/*
 * Moves the patches installed on a binary product, together with the product backups, into a
 * separate patching file, and leaves a descriptor and property flags so the separation can later
 * be found and undone. runIfServerIsDown checks configuration and arguments, then confirms every
 * installed patch has its file in the patches folder. It copies each resource into the patching
 * file with a checksum file and verifies those copies. After that it writes the separation XML
 * beside the product backup and marks the patcher properties. The originals are deleted last, so a
 * failure at any earlier step leaves them in place.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.exceptions.InvalidPatchSignatureException;
import com.liferay.tools.patching.exceptions.PatchFileStructureException;
import com.liferay.tools.patching.exceptions.RequirementsException;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.SeparationUtil;
import com.liferay.tools.patching.util.SignatureUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SeparateAction extends CheckServerIsDownAction {

	/**
	 * Return codes: 1 for a source product, 2 for a wrong argument count, 3 when nothing is
	 * installed, 4 when an installed patch has no file in the patches folder, and 0 on success.
	 */
	@Override
	public int runIfServerIsDown(Command command) throws Exception {

		Configuration.failIfNotConfigured();

		if (ProductUtil.isSourceProduct()) {
			_log.error("The configuration does not point to a binary installation.");
			_log.info("You can only run the separate action on binary products.");
			return 1;
		}

		// Must run before the parameters are read, because it reserves the "official" keyword so
		// that it is not taken as the name argument.
		_init(command);

		String[] arguments = command.getParameters();

		if (arguments.length != 1) {
			_log.error("Inadequate argument(s) for the separate command.");
			_log.info("Please run 'help separate' command for the usage.");
			return 2;
		}

		// The single argument becomes the separation name; it sets the patching file path and is
		// stored as separation.id.
		setName(arguments[0]);

		Product product = ProductUtil.getProduct();

		Patch[] patches = PatchUtil.getPatchList(PatchUtil.getAvailablePatches(Configuration.getPatchesFolder(), product));

		PatchUtil.verifyPatches(patches, product.getProductType());

		String[] installedPatches = product.getInstalledPatches();

		if (installedPatches.length <= 0) {
			_log.error("There isn't any patch installed on the product.");
			return 3;
		}

		try {
			_validatePatchConsistency(patches, installedPatches);
		} 
		catch (RequirementsException re) {
			_log.error(
				"Patches cannot be separated. Please place the following " +
				"installed fix(es) into the 'patches' folder: " +
				String.join(", ", installedPatches)
			);
			return 4;
		}

		// The consistency check has passed, so this yields one Patch for each installed id.
		Patch[] installedPatchList = _getAllInstalledPatches(
			patches, installedPatches);

		// Filled by the backup step with the source files that were copied, and deleted only after
		// verification, export and the property update have all succeeded.
		List<TFile> originalFiles = new ArrayList<>();

		_backupInstalledResources(installedPatchList, product, originalFiles);

		_verifyBackup();

		_exportPatchingSeparatedXML(product, installedPatchList);

		_updatePatcherProperties(product);

		_deleteOriginalResources(originalFiles);

		_log.info(
			"Patching separated file is ready: " +
			new TFile(getPatchingFilePath()).getCanOrAbsPath());

		return 0;
	}

	protected String getName() {
		return _name;
	}

	protected Boolean getOfficial() {
		return _official;
	}

	/**
	 * Every entry of the patching file is built by appending to this path, so the name passed to
	 * setName decides where everything is written.
	 */
	protected String getPatchingFilePath() {
		return SeparationUtil.constructPatchingFilePath(getName());
	}

	protected void setName(String name) {
		_name = name;
	}

	protected void setOfficial(boolean official) {
		_official = official;
	}

	/**
	 * Builds a small XML document with a "patch" root, a required tool version and the message
	 * shown to older tools. It is written to a temp file and then copied into the patching file as
	 * fixpack_documentation.xml. _verifyBackup skips this entry, so it gets no checksum file.
	 */
	private void _addDescriptorFile() throws Exception {
		DocumentBuilderFactory docFactory =
			DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("patch");
		doc.appendChild(rootElement);

		Element ptVersion = doc.createElement("patching-tool-version");
		ptVersion.appendChild(doc.createTextNode("2006"));
		rootElement.appendChild(ptVersion);

		Element incompatibleVersionMessage = doc.createElement(
			"incompatible-patching-tool-version-message");
		incompatibleVersionMessage.appendChild(
			doc.createTextNode(_INCOMPATIBLE_VERSION_MESSAGE));
		rootElement.appendChild(incompatibleVersionMessage);

		TransformerFactory transformerFactory =
			TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(
			"{http://xml.apache.org/xslt}indent-amount", "4");

		TFile tempFile = new PTFile(
			File.createTempFile(
				"patching-tool", "fixpack_documentation.xml")
		).getFile();

		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new PTFile(tempFile).getFile());

		transformer.transform(source, result);

		String descriptorPath =
			getPatchingFilePath() + "fixpack_documentation.xml";

		FileUtil.copy(tempFile, new PTFile(descriptorPath).getFile());

		tempFile.deleteOnExit();

		_log.debug(descriptorPath + " exported successfully");
	}

	/**
	 * Copies each installed patch file into the top level of the patching file and the product and
	 * "deps" backups into its "backup" folder, each through _copyWithChecksum. Every source is
	 * recorded in originalFiles for later deletion. It ends by adding the descriptor.
	 */
	private void _backupInstalledResources(
			Patch[] patches, Product product, List<TFile> originalFiles)
		throws Exception {

		_log.info(
			"Separating patches: " + StringUtil.merge(patches, ", "));

		/* Copy the installed patch files into the patching file, each with
		its checksum */
		for (Patch patch : patches) {
			TFile patchFile = new PTFile(patch.getFileName()).getFile();
			String patchingFileEntry =
				getPatchingFilePath() + FileUtil.getFileName(
					patch.getFileName()
				);

			// Paths.get is used only as a check: a file name the default file system rejects stops
			// the whole separation here, before any copy is made.
			try {
				Paths.get(patchingFileEntry);
			}
			catch (InvalidPathException ipe) {
				_log.error("Illegal character in the name.");
				throw ipe;
			}

			TFile backupFile = new PTFile(patchingFileEntry).getFile();

			originalFiles.add(patchFile);

			_copyWithChecksum(patchFile, backupFile);
		}

		/* Copy the product backup into the backup folder of the patching
		file, with its checksum */
		TFile backupFiles =
			new PTFile(product.getBackupFilename("", "")).
				getFile();

		TFile backupPatching =
			new PTFile(
				getPatchingFilePath() +
				"backup" +
				"/" +
				backupFiles.getName()
			).
				getFile();

		originalFiles.add(backupFiles);

		_copyWithChecksum(backupFiles, backupPatching);

		/* Copy the dependencies backup into the same backup folder */
		backupFiles =
			new PTFile(
				product.getBackupFilename(
					"deps",
					""
				)
			).getFile();

		backupPatching =
			new PTFile(
				getPatchingFilePath() +
				"backup" + "/" + backupFiles.getName()
			).getFile();

		originalFiles.add(backupFiles);

		_copyWithChecksum(backupFiles, backupPatching);

		_addDescriptorFile();
	}

	/**
	 * Copies the file and writes the hex checksum of the source next to the copy, named copy path
	 * plus ".MD5". A missing source throws, but a checksum failure is only logged at debug level.
	 * In that case _verifyBackup later fails, because the hash file is absent.
	 */
	private void _copyWithChecksum(TFile patchFile, TFile backupFile)
		throws IOException {

		if (!patchFile.toNonArchiveFile().exists()) {
			_log.error(
				"Missing file: " + patchFile.getCanOrAbsPath());
			throw new IOException();
		}

		FileUtil.copy(patchFile, backupFile);

		try {
			String checksum =
				SignatureUtil.byteArraytoHexString(
					FileUtil.getChecksum(patchFile.toNonArchiveFile())
				);

			FileUtil.write(
				new PTFile(
					backupFile.getCanOrAbsPath() +
					"." + "MD5").
						getFile(),
				checksum
			);
		}
		catch (Exception e) {
			_log.debug("Error during checksum calculation", e);
		}
	}

	private void _deleteOriginalResources(List<TFile> files)
		throws IOException {

		_log.debug("Remove already separated resources...");

		// toNonArchiveFile makes the delete act on the file itself, even when its name would make
		// the TrueVFS file be treated as an archive.
		for (TFile file : files) {
			FileUtil.delete(file.toNonArchiveFile());
		}
	}

	/**
	 * Writes the separation record: name, official flag ("true" or "false"), current ISO time, and
	 * the installed patch ids joined by commas, for example "a,b". It is placed in the directory
	 * of the product backup file, not inside the patching file. Going through a temp file mirrors
	 * _addDescriptorFile.
	 */
	private void _exportPatchingSeparatedXML(
			Product product, Patch[] installedPatches)
		throws Exception {

		DocumentBuilderFactory docFactory =
			DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement(
			"liferay-patching-info");
		doc.appendChild(rootElement);

		Element name = doc.createElement("name");
		name.appendChild(doc.createTextNode(getName()));
		rootElement.appendChild(name);

		Element official = doc.createElement("official");
		official.appendChild(doc.createTextNode(getOfficial().toString()));
		rootElement.appendChild(official);

		Element date = doc.createElement("date");
		date.appendChild(doc.createTextNode(TimeUtil.getCurrentTimeAsISO()));
		rootElement.appendChild(date);

		String installedPatchList = StringUtil.merge(
			installedPatches, ",");
		Element patchList = doc.createElement("patch-list");
		patchList.appendChild(doc.createTextNode(installedPatchList));
		rootElement.appendChild(patchList);

		TransformerFactory transformerFactory =
			TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(
			"{http://xml.apache.org/xslt}indent-amount", "4");

		TFile tempFile = new PTFile(
			File.createTempFile(
				"patching-tool", "patching-separated.xml")
		).getFile();

		DOMSource source = new DOMSource(doc);
		StreamResult result =
			new StreamResult(new PTFile(tempFile).getFile());

		transformer.transform(source, result);

		TFile backupPath =
			new TFile(
				product.getBackupFilename(
					"",
					""
				)
			).getParentFile();

		String patchingSeparatedPath =
			backupPath.getCanOrAbsPath() +
			"/" +
			"patching-separated.xml";

		FileUtil.copy(tempFile, new PTFile(patchingSeparatedPath).getFile());

		tempFile.deleteOnExit();

		_log.debug(patchingSeparatedPath + " exported successfully");
	}

	/**
	 * Keeps the available patches whose manifest id is among the installed ids, in the order of
	 * the available array. For example, with available [a, b, c] and installed [c, a] it returns
	 * [a, c].
	 */
	private Patch[] _getAllInstalledPatches(
		Patch[] availablePatches, String[] installedPatches) {

		List<String> installedList = Arrays.asList(
			installedPatches);

		Stream<Patch> allInstalledPatches = Arrays.asList(
			availablePatches).stream().filter(
				p -> installedList.contains(p.getManifestId())
			);

		return allInstalledPatches.toArray(
			Patch[]::new);
	}

	/**
	 * "official" is the only keyword accepted here; if it is absent, _official keeps its default
	 * of false.
	 */
	private void _init(Command command) throws ConfigurationException {
		command.setReservedKeywords(new String[] {"official"});

		if (command.isSetKeyword("official")) {
			setOfficial(true);
		}
	}

	/**
	 * Marks the product as separated by setting "separated" to true and "separation.id" to the
	 * name; SetupAction removes these same two keys when it restores. Non-binary products are left
	 * alone.
	 */
	private void _updatePatcherProperties(Product product) throws IOException {
		if (!(product instanceof BinaryProduct)) {
			return;
		}

		BinaryProduct binProd = (BinaryProduct)product;

		Properties props = binProd.readPatcherProperties();

		props.setProperty(
			"separated", Boolean.TRUE.toString());
		props.setProperty(
			"separation.id", getName());

		binProd.writePatcherProperties(props);

		_log.debug("Patcher properties file has been updated");
	}

	/**
	 * Passes only when every installed id matches the manifest id of some available patch; extra
	 * available patches and duplicate ids do not matter. For example, installed [a, b] with
	 * available [a] throws, because b has no file to copy.
	 */
	private void _validatePatchConsistency(
			Patch[] availablePatches, String[] installedPatches)
		throws RequirementsException {

		List<String> installedList = Arrays.asList(
			installedPatches);

		boolean hasAllInstalledPatches = Arrays.asList(
			availablePatches).stream().map(
				Patch::getManifestId
			).collect(
				Collectors.toList()
			).containsAll(
				installedList
			);

		if (!hasAllInstalledPatches) {
			throw new RequirementsException();
		}
	}

	/**
	 * Re-reads what was copied. It takes the top-level entries of the patching file other than
	 * hash files, the backup folder and the descriptor, plus the non-hash entries of the backup
	 * folder. Both groups must be non-empty, otherwise PatchFileStructureException is thrown. Each
	 * file must have a hash file whose text equals its freshly computed hex checksum.
	 */
	private void _verifyBackup()
		throws IOException, InvalidPatchSignatureException,
			PatchFileStructureException {

		_log.info("Verifying the separated resources...");
		
		TFile patchingFiles = new PTFile(getPatchingFilePath()).getFile();

		TFile patchingFilesBackup = new PTFile(
			getPatchingFilePath() + "/" + "backup").
				getFile();
		Collection<TFile> files = new ArrayList<TFile>();

		Collection<TFile> patchingFilesList = Arrays.asList(
			patchingFiles.listFiles()).stream().filter(
				f -> {
					String path = f.getCanOrAbsPath();
					if (!path.endsWith("MD5") &&
						!path.endsWith("backup") &&
						!path.endsWith("fixpack_documentation.xml")) {
						return true;
					}
					return false;
				}
			).collect(
				Collectors.toList()
			);

		Collection<TFile> patchingFilesBackupList = Arrays.asList(
			patchingFilesBackup.listFiles()).stream().filter(
				f -> !f.getCanOrAbsPath().endsWith("MD5")
			).collect(
				Collectors.toList()
			);

		if ((patchingFilesList.size() <= 0) ||
			(patchingFilesBackupList.size() <= 0)) {

			throw new PatchFileStructureException();
		}

		files.addAll(patchingFilesList);
		files.addAll(patchingFilesBackupList);

		try {
			for (TFile file : files) {
				TFile hashFile = new PTFile(
					file.getCanOrAbsPath() +
					"." + "MD5"
				).getFile();

				if (!hashFile.exists()) {
					throw new InvalidPatchSignatureException(
						file + " is not a valid file in the backup! Missing hash.");
				}

				String checksum = SignatureUtil.byteArraytoHexString(
					FileUtil.getChecksum(file.toNonArchiveFile()));

				String hash = FileUtil.read(hashFile);
				
				if (!checksum.equals(hash)) {
					throw new InvalidPatchSignatureException(
						file + " is corrupted.");
				}
			}
		}
		catch (Exception e) {
			throw new InvalidPatchSignatureException(e);
		}

		_log.debug("Verification finished successfully");
	}

	/**
	 * Text placed in the descriptor for tools older than the required version.
	 */
	private final String _INCOMPATIBLE_VERSION_MESSAGE =
		"Please update Patching Tool to version 2.0.6 or higher in order to use this patch.";
	
	private Logger _log = Logger.getLogger(SeparateAction.class);
	private String _name;
	/**
	 * Set to true only by the "official" keyword and written into the separation XML.
	 */
	private boolean _official;

}
