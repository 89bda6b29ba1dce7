/*
 * Models one patch stored at a path reached through TrueVFS files. The constructor parses
 * fixpack_documentation.xml in that path once and fills the metadata fields that the getters
 * expose. It rejects a patch that needs a newer patching tool before reading anything else. The
 * file queries walk the patch subfolders and return relative paths in Unix form. verify checks the
 * signature of the description file, then each scanned file's checksum against the parsed
 * file-checksum map. Callers set _status, and PatchRequirement reads it when it checks
 * requirements.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.exceptions.InvalidPatchSignatureException;
import com.liferay.tools.patching.exceptions.PatchFileStructureException;
import com.liferay.tools.patching.exceptions.PatchingToolIsOutDatedException;
import com.liferay.tools.patching.filter.PropertyFileNameFilter;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.PluginDependencyUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.SignatureUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.XMLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Patch {
	
	/**
	 * Creates an unparsed instance. Only _deletedFiles and _SRC_SPECIFIC_FOLDERS get values; every
	 * other field keeps its Java default.
	 */
	protected Patch() {}


	/**
	 * Parsing happens here, so any exception from _parseFile propagates out of construction,
	 * including PatchingToolIsOutDatedException.
	 */
	public Patch(String fileName) throws Exception {

		_fileName = fileName;

		_parseFile();

	}

	public Patch(TFile file) throws Exception {

		// Uses the canonical path, so every later "/"-joined path starts from a resolved location.
		this(file.getCanonicalPath());

	}

	/**
	 * Appends to l, recursively, every regular file under f, as a path relative to basePath. A
	 * missing f adds nothing and raises no error.
	 */
	public void buildFileList(TFile f, List<String> l, String basePath) throws PatchFileStructureException {

		if (!f.exists()) {

			return;

		} // if

		try {

			if (!f.isDirectory()) {
				// Cuts basePath plus one separator character, then converts separators. For
				// example, basePath "/p/x" and file "/p/x/a/b.jar" give "a/b.jar".
				l.add(StringUtil.pathNormalizeToUnix(f.getAbsolutePath().substring(basePath.length() + 1)));
			}
			else {
				TFile files[] = f.listFiles();

				for (File child : files) {
					// Recursion follows folder nesting. A failure deep down is caught and wrapped
					// again at each level on the way up.
					buildFileList(new PTFile(child).getFile(), l, basePath);
				}

			}
		} catch (Exception e) {
			throw new PatchFileStructureException("Problem while reading " + f.getAbsolutePath(),e);
		} // try
	}

	public String getBaseline() {
		return _baseline;
	}

	public String[] getBuildName() {
		return _buildName;
	}

	public String getBuiltFor() {
		return _builtFor;
	}

	public String getComponent() {
		return _component;
	}

	public String getCustomerTicket() {
		return _customerTicket;
	}

	public List<DeleteFileEntry> getDeletedFiles() {
		return _deletedFiles;
	}

	/**
	 * Paths are relative to the diff folder itself, such as "a/b.diff", with no "diff/" prefix,
	 * unlike getJarFiles.
	 */
	public List<String> getDiffFiles() throws PatchFileStructureException {

		List<String> diffFileList = _getFilesFromFolder("diff");

		Iterator<String> it = diffFileList.iterator();

		while ( it.hasNext() ) {
			String file = it.next();
			if ( !file.endsWith(".diff") ) {
				it.remove();
			} // if
		} // while

		return diffFileList;
	}

	public TFile getFile(String fileName) {
		return new PTFile(_fileName + "/" + fileName).getFile();
	}

	public Map<String, String> getFileCheckSums() {
		return _fileCheckSums;
	}

	public String getFileName() {
		return _fileName;
	}

	public List<String> getFiles(Product product) throws PatchFileStructureException {
		return getFiles(product.getInstallationFolderInPatch());
	}

	/**
	 * Combines, in order: files under installationFolder (relative to that folder), jdk6 jars for
	 * source products, properties files, index files, and deletion entries for the current product
	 * type. The list may contain duplicates.
	 */
	public List<String> getFiles(String installationFolder)
			throws PatchFileStructureException {
		List<String> propertiesFileList = getPropertiesFiles();

		List<String> indexFiles =  getIndexFiles();
		List<String> fileList = _getFilesFromFolder(installationFolder);

		try {
			// A ConfigurationException from this check is swallowed, so the jars are then left
			// out.
			if ( ProductUtil.isSourceProduct() ) {
				fileList.addAll(getJarFiles());

			} // if
		}
		catch ( ConfigurationException ce ) {
			// treated as not a source product
		} // try

		fileList.addAll(propertiesFileList);
		fileList.addAll(indexFiles);

		String productType = ProductUtil.getProductType();


		// Only entries whose mode equals the product type are added. _parseFile gives entries
		// without a mode attribute the mode "binary".
		if ( _deletedFiles != null && !_deletedFiles.isEmpty() ) {

			for ( DeleteFileEntry dfe : _deletedFiles ) {

				if ( dfe.getMode().equals(productType) ) {
					fileList.add(dfe.getFileName());
				} // if

			} // for

		} // if

		return fileList;
	}

	public String[] getFixedIssues() {
		return _fixedIssues;
	}

	/**
	 * Returns the parsed issues plus the issue id of each conditional entry whose condition holds
	 * for patches. Conditional entries stay in the array too.
	 */
	public String[] getFixedIssues(Patch[] patches) {
		List<String> additionalIssues = new ArrayList<String>();

		for (String issue : _fixedIssues) {
			if (PatchUtil.isConditionalFix(issue)) {
				if (PatchUtil.isFixConditionSatisfied(issue, patches)) {
					// Keeps the text before the first '=', so "ISSUE-1=cond" adds "ISSUE-1" when
					// satisfied.
					additionalIssues.add(issue.substring(0, issue.indexOf('=')));
				}
			}
		}

		if (additionalIssues.size() > 0) {
			// Copies into a larger array so the stored _fixedIssues array is not changed by
			// repeated calls.
			String[] fixedIssues = Arrays.copyOf(_fixedIssues,
					(_fixedIssues.length + additionalIssues.size()));

			for (int i = 0; i < additionalIssues.size(); i++) {
				fixedIssues[(_fixedIssues.length + i)] = additionalIssues.get(i);
			}

			return fixedIssues;
		}
		else {
			return _fixedIssues;
		}
	}

	public String[] getFullFileReplacements() {
		return _fullFileReplacements;
	}

	/**
	 * Name and product version joined by "-", e.g. name "hotfix-3" and product "7010" give
	 * "hotfix-3-7010".
	 */
	public String getId() {
		return _name + "-" + _productVersion;
	}

	/**
	 * Lists only the top-level entries of indexes, without recursion, each prefixed with
	 * "indexes/".
	 */
	public List<String> getIndexFiles() {
		TFile indexesFolder = new PTFile(_fileName + "/"
				+ "indexes").getFile();

		List<String> indexesFileList = new ArrayList<String>();

		if ( indexesFolder.exists() ) {

			for (String file : indexesFolder.list()) {

				// Skips dot-prefixed entries and add.sql.
				if ( (!file.startsWith(".")) && !file.equals("add.sql")  ) {
					indexesFileList.add("indexes/" + file);
				} // if

			} // for

		} // if

		return indexesFileList;
	}

	public List<String> getJarFiles() throws PatchFileStructureException {

		List<String> jarFileList = _getFilesFromFolder("jdk6");

		Iterator<String> it = jarFileList.iterator();

		while ( it.hasNext() ) {
			String file = it.next();
			if ( !file.endsWith(".jar") ) {
				it.remove();
			} // if
		} // while

		// Unlike getDiffFiles, the result carries the folder prefix, e.g. "jdk6/lib/a.jar",
		// matching the checksum keys used by verify.
		return StringUtil.addPrefix("jdk6/", jarFileList);
	}

	public String getManifestId() {
		return _manifestId;
	}

	public String[] getModuleIds() {
		return _moduleIds;
	}

	public String getModuleName() {
		return _moduleName;
	}

	public String getName() {
		return _name;
	}

	public Collection<String> getOptionalFileReplacements() {
		return _optionalFileReplacements;
	}

	public int getPatchingToolVersion() {
		return _patchingToolVersion;
	}

	public PluginDependency[] getPluginDependencies() {
		return _pluginDependencies;
	}

	public String getProductVersion() {
		return _productVersion;
	}

	/**
	 * Returns paths that start at the properties folder, such as "properties/portal/a.properties",
	 * or an empty list when that folder is absent.
	 */
	public List<String> getPropertiesFiles() {

		TFile propertiesRootFolder = new PTFile(_fileName + "/"
				+ "properties").getFile();

		List<String> propertiesFileList = new ArrayList<String>();

		if ( propertiesRootFolder.exists() ) {

			propertiesFileList.addAll(_getPropertiesFilesInFolder(propertiesRootFolder));

		} // if

		return propertiesFileList;
	}

	public String getRank() {
		return _rank;
	}

	/**
	 * Parses _requirements on first use and caches the result; the cache is never reset. Null or
	 * blank requirements give an empty array, not null.
	 */
	public PatchRequirement[] getRequirementArray() {
		if ( _requirementArray != null ) {
			return _requirementArray;
		}

		if (!StringUtil.isNull(getRequirements())) {
			String[] requirementTexts = getRequirements().split(",");
			_requirementArray = new PatchRequirement[requirementTexts.length];

			int counter = 0;

			for (String requirementText : requirementTexts) {
				// Each comma-separated piece is parsed at once; a malformed piece throws
				// IllegalArgumentException from the PatchRequirement constructor.
				PatchRequirement requirement = new PatchRequirement(requirementText);
				_requirementArray[counter++] = requirement;
			}

		} else {
			_requirementArray = new PatchRequirement[0];
		}

		return _requirementArray;
	}

	public String getRequirements() {
		return _requirements;
	}

	public int getStatus() {
		return _status;
	}

	public String getStatusMessage() {
		return _statusMessage;
	}

	public int getVersion() {
		return _version;
	}

	public boolean isIncremental() {
		return _incremental;
	}

	/**
	 * Matches by file name only, ignoring each entry's mode, unlike getFiles.
	 */
	public boolean isMarkedForDeletion(String fileName) {
		if (_deletedFiles == null || fileName == null) {
			return false;
		}
		else {
			for(DeleteFileEntry fileEntry : _deletedFiles) {
				if(fileEntry.getFileName().equals(fileName)) return true;
			}
			return false;
		}
	}

	public boolean isOptionalFile(String file) {
		if (_optionalFileReplacements == null || file == null) {
			return false;
		}
		else {
			return _optionalFileReplacements.contains(file);
		}
	}

	public boolean isPortalPatch() {
		return _portalPatch;
	}

	public boolean isSingular() {

		return _singular;

	}

	public boolean isSourceAvailable() {
		return _sourceAvailable;
	}

	public boolean isTunnelWebRequired() {
		return _tunnelWebRequired;
	}

	public void setStatus(int status) {
		_status = status;
	}

	public void setStatusMessage(String statusMessage) {
		_statusMessage = statusMessage;
	}

	@Override
	public String toString() {
		return _manifestId;
	}

	public void verify() throws InvalidPatchSignatureException {
		verify("");
	} // verify

	/**
	 * productType selects which top-level folders are checked: "source", "binary", or anything
	 * else (such as "") for all folders.
	 */
	public void verify(String productType) throws InvalidPatchSignatureException {

		// These three product versions skip both the signature and the checksum checks.
		if (_productVersion.equals("6012") || _productVersion.equals("6110") || _productVersion.equals("6120")) {
			// Signatures are not checked for these product versions
			return;
		}

		String descriptionFileName = _fileName + "/" + "fixpack_documentation.xml";
		TFile descriptionFile = new PTFile(descriptionFileName).getFile();
		TFile descriptionFileSign = new PTFile(descriptionFileName + ".sign").getFile();

		try {

			byte xmlData[] = FileUtil.readToByteArray(descriptionFile);

			// The .sign file holds the signature as hex text, which is decoded to bytes before
			// SignatureUtil.verify checks it against the raw XML bytes.
			byte xmlSign[] = SignatureUtil.hexStringToByteArray(FileUtil.read(descriptionFileSign));

			SignatureUtil.verify(xmlData, xmlSign);

			List<String> fileList = new ArrayList<String>();

			TFile patchFolder = new PTFile(_fileName).getFile();

			String patchFolderAbsPath = patchFolder.getAbsolutePath();

			// Only top-level directories accepted by _isTypeSpecificFolder are scanned, so loose
			// files at the patch root are never checked.
			for (String f : patchFolder.list()) {
				TFile file = new PTFile(patchFolder.getCanonicalPath() + "/" + f).getFile();
				if ( _isTypeSpecificFolder( file, productType ) ) {
					// The base path is the patch folder, so keys keep their top folder, e.g.
					// "diff/x.diff", matching the file attributes in the checksum map.
					buildFileList(file, fileList, patchFolderAbsPath);
				} // if
			}

			fileList.remove("fixpack_documentation.xml");
			fileList.remove("fixpack_documentation.xml.sign");

			for (String file : fileList) {

				// Any scanned file without a checksum entry is rejected, so extra files in a patch
				// fail verification.
				if (!_fileCheckSums.containsKey(file)) {

					throw new InvalidPatchSignatureException(file + " is not listed as a valid file in the fix pack. [" + getName() +"]");

				}

				// The digest bytes are turned into hex and compared as strings with the XML text,
				// exactly and case-sensitively.
				String checksum = SignatureUtil.byteArraytoHexString(FileUtil.getChecksum(getFile(file)));

				if (!checksum.equals(_fileCheckSums.get(file))) {

					throw new InvalidPatchSignatureException(file + " is corrupted. [" + getName() + "]");

				}
			}
		} catch (Exception e) {

			// Every failure, including the two InvalidPatchSignatureExceptions thrown above,
			// reaches callers wrapped in a new InvalidPatchSignatureException.
			throw new InvalidPatchSignatureException(e);

		}
	}

	/**
	 * Returns paths relative to the named subfolder, or an empty list if it does not exist.
	 */
	protected List<String> _getFilesFromFolder(String patchFolder)
			throws PatchFileStructureException {

		String folderPath = _fileName + "/" + patchFolder;

		TFile filesFolder = new PTFile(folderPath).getFile();

		List<String> fileList = new ArrayList<String>();

		if ( !filesFolder.exists() ) {
			return fileList;
		} // if

		try {
			TFile folder = new PTFile(folderPath).getFile();

			buildFileList(folder, fileList, filesFolder.getAbsolutePath());

		}
		catch (PatchFileStructureException pfse) {
			// A read failure after some files were collected is only logged, and the partial list
			// is returned. A failure before any file was collected is rethrown.
			if ( fileList.size() > 0 ) {
				_log.warn(pfse.getMessage());
			}
			else {
				throw pfse;
			}

		} // if

		return fileList;
	}

	/**
	 * Splits on commas without trimming, so "a, b" yields "a" and " b". Null or empty input gives
	 * an empty array.
	 */
	protected void setBuildName(String buildName) {

		if ((buildName == null) || buildName.equals("")) {

			_buildName = new String[0];

		} else {

			_buildName = buildName.split(",");

		}
	}

	/**
	 * Splits on commas, then removes duplicates. Null or empty input gives an empty array.
	 */
	protected void setFixedIssues(String fixedIssues) {

		if ((fixedIssues == null) || fixedIssues.equals("")) {

			_fixedIssues = new String[0];

		} else {

			_fixedIssues = fixedIssues.split(",");

		}

		_normalizeFixedIssues();
	}

	/**
	 * Recursive walk that returns properties file names, as matched by PropertyFileNameFilter,
	 * relative to the last "/properties" segment of each folder's path.
	 */
	private List<String> _getPropertiesFilesInFolder(File folder) {

		// Any folder named sql is skipped together with its whole subtree.
		if ( folder.getName().equals("sql") ) {
			return new ArrayList<String>();
		}

		// A listing that returns null, for example on a read failure, gives an empty result with
		// only a debug log.
		if (folder.list() == null || folder.listFiles() == null)
		{
			_log.debug("You do not have permission to read the contents of directory: " + folder.getAbsolutePath());
			return new ArrayList<String>();
		}

		List<String> tmpList = Arrays.asList(folder.list(new PropertyFileNameFilter()));
		String path = StringUtil.pathNormalizeToUnix(folder.getAbsolutePath());
		String propertiesFileSeparator = "/properties";
		int index = path.lastIndexOf(propertiesFileSeparator);
		// Cuts from the last "/properties", so "/tmp/p/properties/portal" becomes
		// "properties/portal". Without a match, the full absolute path stays.
		if(index != -1) path = path.substring(index+1);
		List<String> retList = new ArrayList<String>();

		for (String f : tmpList) {
			String relativePath = path + (path.length()>0 ? "/" : "");
			String relativeFileName = relativePath + f;
			retList.add(relativeFileName);
		}

		// Subfolders are added after the current folder's own files, in depth-first order.
		for (File child : folder.listFiles()) {
			if (child.isDirectory()) {
				retList.addAll(_getPropertiesFilesInFolder(child));
			}
		}

		return retList;
	}

	/**
	 * Maps each file-checksum element's file attribute to its text content, untrimmed. If a file
	 * attribute repeats, the last element wins.
	 */
	private static Map<String, String> _getFileCheckSums(Document doc) {

		Map<String, String> checksums = new HashMap<String, String>();

		NodeList nodes = doc.getElementsByTagName("file-checksum");

		for (int i = 0; i < nodes.getLength(); i++) {

			Node node = nodes.item(i);

			String fileName = XMLUtil.getAttribute(node, "file");
			String checksum = node.getTextContent();

			checksums.put(fileName, checksum);

		}

		return checksums;

	}

	/**
	 * With "source" only src and diff are accepted, with "binary" every other directory, and with
	 * any other value every directory. Plain files are never accepted.
	 */
	private boolean _isTypeSpecificFolder( TFile file, String productType ) {
		if (!file.isDirectory()) { return false; }

		if ( "source".equals(productType) ) {
			return _SRC_SPECIFIC_FOLDERS.contains(file.getName());
		}
		else if ( "binary".equals(productType) ) {
			return !_SRC_SPECIFIC_FOLDERS.contains(file.getName());
		}

		return true;
	} // _isTypeSpecificFolder( productType )

	/**
	 * Goes through a HashSet, so duplicates vanish and the original order is not kept.
	 */
	private void _normalizeFixedIssues() {
		Set<String> fixedIssues = new HashSet<String>(Arrays.asList(_fixedIssues));

		this._fixedIssues = fixedIssues.toArray(new String[fixedIssues.size()]);
	}

	/**
	 * Reads the description XML and fills the fields. The tool version is checked first, so an
	 * outdated-tool error comes before any other parsing.
	 */
	private void _parseFile() throws Exception {

		String descriptionFileName = _fileName + "/" + "fixpack_documentation.xml";
		TFileInputStream fis = new TFileInputStream(descriptionFileName);
		Document doc;
		try {
			doc = XMLUtil.getDocument(fis);
		} finally {
			// The stream is closed even when parsing fails.
			FileUtil.closeFileInputStream(fis);
		}

		_patchingToolVersion = PatchXMLReaderProxy.getIntElement(doc, "patching-tool-version");

		// The default message names the required version, e.g. required version 12 gives "1.0.12".
		String incompatiblePTVMessage				= PatchXMLReaderProxy.getElement(doc, "incompatible-patching-tool-version-message", "Please update Patching Tool to version 1.0." + Integer.toString(_patchingToolVersion) + " or higher in order to use this patch.", false);

		String warning							    = PatchXMLReaderProxy.getElement(doc, "warning", "", false);

		if(!warning.isEmpty())
			_log.warn(warning);


		// Compares the required version with the running tool's version; a patch needing a newer
		// tool is refused.
		if (_patchingToolVersion > PatchUtil.getPatchingToolVersion()) {
			_log.debug("Patch with filename " + _fileName + " requires patching-tool version " + _patchingToolVersion + ", installation is stopped.");

			String fileName = FileUtil.getFileName(_fileName);
			throw new PatchingToolIsOutDatedException("'" + fileName + "' is incompatible with Patching Tool version " + PatchUtil.getPatchingToolVersionDisplayName() + ". " + incompatiblePTVMessage);
		}

		_baseline = PatchXMLReaderProxy.getElement(doc, "baseline", "", false);

		_component = PatchXMLReaderProxy.getElement(doc, "component");

		NodeList deletedFileNodes = PatchXMLReaderProxy.getElements(doc, "delete-file");
		for(int i = 0; i < deletedFileNodes.getLength(); i++) {

			Node deletedFileNode = deletedFileNodes.item(i);
			String fileName = PatchXMLReaderProxy.getTextContent(deletedFileNode);
			// Deletions without a mode attribute count as binary-only.
			String mode = XMLUtil.getAttribute(deletedFileNode, "mode", "binary");

			DeleteFileEntry dfe = new DeleteFileEntry(fileName, mode);

			_deletedFiles.add(dfe);
		}

		_incremental = "true".equals(PatchXMLReaderProxy.getElement(doc, "incremental"));

		_singular = "true".equals(PatchXMLReaderProxy.getElement(doc, "singular", "false", false));

		_manifestId = PatchXMLReaderProxy.getElement(doc, "id");

		_moduleIds = PatchXMLReaderProxy.getXmlArrayElement(doc, "module-id");

		// No module-id element means a portal patch whose only module id is "portal".
		if (_moduleIds == null) {
			_moduleIds = new String[] { "portal" };
			_portalPatch = true;
		}
		else {
			_portalPatch = false;
		}

		_moduleName = PatchXMLReaderProxy.getElement(doc, "module-name", "Liferay Portal", false);

		_name = PatchXMLReaderProxy.getElement(doc, "name");

		_productVersion = PatchXMLReaderProxy.getElement(doc, "product");

		_rank = PatchXMLReaderProxy.getElement(doc, "rank");

		_requirements = PatchXMLReaderProxy.getElement(doc, "requirements");

		_tunnelWebRequired = "true".equals(PatchXMLReaderProxy.getElement(doc, "tunnel-web", "false", false));

		_version = PatchXMLReaderProxy.getIntElement(doc, "version");

		_builtFor = PatchXMLReaderProxy.getElement(doc, "built-for", "", false);

		_customerTicket = PatchXMLReaderProxy.getElement(doc, "customer-ticket", "", false);

		String fixedIssues = PatchXMLReaderProxy.getElement(doc, "fixed-issues", "", false);

		setFixedIssues(fixedIssues);

		String buildName = PatchXMLReaderProxy.getElement(doc, "build-name", "", false);

		setBuildName(buildName);

		_fullFileReplacements = PatchXMLReaderProxy.getXmlArrayElement(doc, "replace-file");

		// Defaults to an empty array so callers need no null check.
		if (_fullFileReplacements == null) {
			_fullFileReplacements = new String[0];
		}

		_optionalFileReplacements = PatchXMLReaderProxy.getXmlArrayElementInCollection(doc, "optional-file");

		_pluginDependencies = PluginDependencyUtil.loadPluginDependencies(doc);

		_fileCheckSums = _getFileCheckSums(doc);

		// Only the exact text "true" counts as available, and a missing element defaults to
		// "true".
		_sourceAvailable = PatchXMLReaderProxy.getElement(doc, "source-available", "true", false).equals("true");
	}


	private static Logger _log = Logger.getLogger(Patch.class);

	/**
	 * Top-level folder names treated as source-only; names must match exactly.
	 */
	private final List<String> _SRC_SPECIFIC_FOLDERS = new ArrayList<String>(Arrays.asList("src",
			"diff"));

	private String _baseline;
	private String[] _buildName;
	private String _builtFor;
	private String _component;
	private String _customerTicket;
	/**
	 * Created here because _parseFile appends to it rather than assigning it.
	 */
	private List<DeleteFileEntry> _deletedFiles = new ArrayList<DeleteFileEntry>();
	private Map<String, String> _fileCheckSums;
	private String _fileName;
	private String[] _fixedIssues;
	private String[] _fullFileReplacements;
	private boolean _incremental;
	private String _manifestId;
	private String[] _moduleIds;
	private String _moduleName;
	private String _name;
	private Collection<String> _optionalFileReplacements;
	private int _patchingToolVersion;
	private PluginDependency[] _pluginDependencies;
	private boolean _portalPatch;
	private String _productVersion;
	private String _rank;
	private PatchRequirement[] _requirementArray;
	private String _requirements;
	private boolean _singular;
	private boolean _sourceAvailable;
	private int _status;
	private String _statusMessage;
	private boolean _tunnelWebRequired;
	private int _version;

	public static final String PORTAL_MODULE_ID 	= "portal";
	public static final String PORTAL_MODULE_NAME 	= "Liferay Portal";


}
