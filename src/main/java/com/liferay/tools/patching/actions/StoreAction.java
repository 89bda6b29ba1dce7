/*
 * Saves the files of the currently installable patches into a named store folder, and can also
 * show, delete or list stores. store turns the first parameter into a subcommand and the second
 * into a store name, which processArguments keeps in a static field that the rest of store then
 * reads, so processArguments must run first. ADD and UPDATE both refuse when a patch lacks source,
 * then verify the patches. They then run storePatches, which clears the folder and rebuilds it,
 * and storeDocumentation, which writes two comma-joined summary files.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.comparator.InstallFileComparator;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.exceptions.InvalidStoreNameException;
import com.liferay.tools.patching.exceptions.InvalidStoreOptionException;
import com.liferay.tools.patching.exceptions.ParameterException;
import com.liferay.tools.patching.exceptions.StoreFolderNotFoundException;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.EnumUtil;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StoreUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

/**
 * Contains all the functionalities for the store command
 * */
public class StoreAction implements PatchingAction {

	/**
	 * Returns 0 on success. It returns 1 when there are no parameters and no stores, 2 for bad
	 * arguments, 3 for an invalid name, 4 when ADD names an existing store, 5 when a patch lacks
	 * source, 6 when INFO hits an IOException and 7 when RM gets a FileNotFoundException.
	 * ignoreRestrictions goes to the name check, so a caller passing true can use names that run
	 * rejects.
	 */
	public static int store(Command command, boolean ignoreRestrictions)
		throws Exception {

		StoreUtil.initStorePath();

		String[] parameters = command.getParameters();

		if ((parameters != null) && (parameters.length != 0)) {
			SubCommands subCommand = null;

			try {
				// Any exception from parsing, including I/O ones, becomes code 2 after a usage
				// hint.
				subCommand = processArguments(command, ignoreRestrictions);
			}
			catch (Exception e) {
				_log.info("Please run 'help store' command for the usage.");

				return 2;
			}

			// Reads the static name that processArguments has just set.
			if (!StoreUtil.isValidStoreFolderName(
					_storeFolderName, ignoreRestrictions)) {

				return 3;
			}

			String storeFolderPath = StoreUtil.getStorePath(_storeFolderName);

			switch (subCommand) {
				// ADD adds only an existence check and has no break, so it falls through into
				// UPDATE and stores the same way; UPDATE alone overwrites an existing store.
				case ADD: {
					if (FileUtil.folderExists(storeFolderPath)) {
						_log.error(
							"The store name '" + _storeFolderName +
								"' already exists.");

						return 4;
					}
				}
				case UPDATE: {
					Product product = ProductUtil.getProduct();

					// Patches found in the configured patches folder for the current product are
					// turned into a list and narrowed to the installable ones.
					Patch[] patches = PatchUtil.getInstallablePatches(
						PatchUtil.getPatchList(
							PatchUtil.getAvailablePatches(
								Configuration.getPatchesFolder(), product)));

					ArrayList<Patch> patchesWithoutSource =
						getPatchesWithNoSource(patches);

					// This returns before storePatches runs, so the store folder is left untouched
					// whenever any patch lacks source.
					if (!patchesWithoutSource.isEmpty()) {
						_log.error(
							"Source code is not available for the following " +
								"installable patches: ");

						for (int i = 0; i < patchesWithoutSource.size(); i++) {
							_log.error("  * " + patchesWithoutSource.get(i).getName());
						}

						return 5;
					}

					PatchUtil.verifyPatches(patches);

					// storePatches must run before storeDocumentation because it deletes the
					// folder recursively; the other order would wipe the two text files.
					storePatches(storeFolderPath, patches);
					storeDocumentation(storeFolderPath, patches);

					// No success message is logged for a store named _current.
					if (!_storeFolderName.equals("_current")) {
						_log.info(
							"Current patch level is stored as '" + _storeFolderName + "'.");
					}

					break;
				}
				case INFO: {
					try {
						StoreUtil.displayStoreInformation(_storeFolderName);
					}
					catch (IOException ioe) {
						return 6;
					}

					break;
				}
				case RM: {
					try {
						StoreUtil.deleteStore(_storeFolderName);
					}
					catch (FileNotFoundException fnfe) {
						return 7;
					}

					break;
				}
				default:
					break;
			}

			return 0;
		}

		// With no parameters, the existing stores are listed; a missing store folder gives code 1.
		try {
			StoreUtil.listStores();
		}
		catch (StoreFolderNotFoundException sfnfe) {
			_log.error(
				"Could not find any stored information in: " +
					Configuration.getStorePath());
			_log.info("Please run 'help store' command for the usage.");

			return 1;
		}

		return 0;
	}

	/**
	 * Executes store command
	 *
	 * @param command                             {@link Command} object which
	 *                                            contains the parameters
	 * @throws IOException                        thrown when the storing new
	 *                                            patch fails
	 *
	 * */

	@Override
	public int run(Command command) throws Exception {
		// Passes false, so names that the restriction check refuses are rejected here.
		return store(command, false);
	}

	/**
	 * Keeps the input order; an empty array yields an empty list.
	 */
	protected static ArrayList<Patch> getPatchesWithNoSource(Patch[] patches) {
		ArrayList<Patch> patchesWithoutSrc = new ArrayList<>();

		for (Patch patch : patches) {
			if (!patch.isSourceAvailable()) {
				patchesWithoutSrc.add(patch);
			}
		}

		return patchesWithoutSrc;
	}

	/**
	 * Returns null only when there are no parameters. With two parameters such as an ADD option
	 * and "mystore", it returns ADD and sets the name to "mystore". With a single valid option it
	 * throws ParameterException, and an unrecognised option throws InvalidStoreOptionException.
	 */
	protected static SubCommands processArguments(Command command,
		boolean ignoreRestrictions)
		throws InvalidStoreOptionException, ParameterException,
		InterruptedException, IOException, InvalidStoreNameException {

		String[] parameters = command.getParameters();

		SubCommands subCommand = null;

		if ((parameters != null) && (parameters.length > 0)) {
			subCommand = EnumUtil.getEnumFromString(SubCommands.class,
				parameters[0]);

			if (subCommand == null) {
				_log.error(
					"The option for the store command '" + parameters[0] +
						"' is invalid.");

				throw new InvalidStoreOptionException();
			}

			if (parameters.length == 1) {
				_log.error(
					"Insufficient arguments for the '" + parameters[0] +
						"' command.");

				throw new ParameterException();
			}

			if (!StoreUtil.isValidStoreFolderName(
					parameters[1], ignoreRestrictions)) {

				throw new InvalidStoreNameException();
			}

			// Static, so the name is shared by every caller and outlives this call.
			_storeFolderName = parameters[1];
		}

		return subCommand;
	}

	/**
	 * Example: patch A fixes X and Y and patch B fixes nothing, giving patch-names.txt "A,B" and
	 * fixed-issues.txt "X,Y". An empty patch array writes both files empty.
	 */
	protected static void storeDocumentation(String storePath, Patch[] patches)
		throws IOException {

		StringBuilder issues = new StringBuilder();
		StringBuilder patchNames = new StringBuilder();

		for (Patch patch : patches) {
			String[] fixedIssues = patch.getFixedIssues();

			patchNames.append(patch.getName());
			patchNames.append(",");

			for (int i = 0; i < fixedIssues.length; i++) {
				issues.append(fixedIssues[i]);
				issues.append(",");
			}
		}

		// Drops the trailing comma left by the loop.
		if (patchNames.length() > 0) {
			patchNames.deleteCharAt(patchNames.length() - 1);
		}

		if (issues.length() > 0) {
			issues.deleteCharAt(issues.length() - 1);
		}

		// Normalising to forward slashes lets the "/" join form one consistent path.
		TFile storeFixedIssuesFile = new PTFile(
			StringUtil.pathNormalizeToUnix(storePath) + "/" +
				"fixed-issues.txt").getFile();

		TFile storePatchNamesFile = new PTFile(
			StringUtil.pathNormalizeToUnix(storePath) + "/" +
				"patch-names.txt").getFile();

		FileUtil.write(storeFixedIssuesFile, issues.toString());

		FileUtil.write(storePatchNamesFile, patchNames.toString());
	}

	/**
	 * Files are written in the order set by the comparator. The progress counter advances once per
	 * key, including skipped ones, so it reaches files.size().
	 */
	protected static void storePatches(String storePath, Patch[] patches)
		throws Exception {

		Map<String, FileInfo> filesToStore = PatchUtil.getFilesToStore(
			patches);

		// Order matters for appended entries, since content lands in the stored file in comparator
		// order.
		TreeSet<String> files = new TreeSet<>(new InstallFileComparator());

		files.addAll(filesToStore.keySet());

		_log.info(
			"Initializing: " +
				StringUtil.replaceDoubleSlashesWithSlashes(
					StringUtil.pathNormalizeToUnix(storePath)));

		// Clears the old store, so afterwards it holds only the current patches' files.
		FileUtil.deleteRecursively(storePath);

		_log.debug("Storing files to: " + storePath);

		OutputUtil.initPercentage("Storing patches: ", files.size());

		for (String filename : files) {
			boolean appending = false;
			boolean removing = false;

			final FileInfo fileInfo = filesToStore.get(filename);

			// The value is looked up before the key is shortened, because the map keys keep the
			// marker. Example: "x~append#b/c.properties" becomes "b/c.properties" via the last
			// "#".
			if (filename.contains("~append#")) {
				filename = filename.substring(filename.lastIndexOf("#") + 1);
				appending = true;
			}
			else if (filename.contains("~remove#")) {
				filename = filename.substring(filename.lastIndexOf("#") + 1);
				removing = true;
			}

			TFile patchedFile = fileInfo.getPatchFile();

			// The target path comes from the entry name within the patch file's enclosing archive;
			// the shortened key is used only as the appendFile argument.
			if ((patchedFile != null) && patchedFile.exists()) {
				TFile fileToStore = new PTFile(
					StringUtil.pathNormalizeToUnix(storePath) + "/" +
						patchedFile.getEnclEntryName()).getFile();

				if (!fileToStore.getParentFile().exists()) {
					fileToStore.getParentFile().mkdirs();
				}

				if (appending) {
					final TFile storedFile = new PTFile(fileToStore).getFile();

					if (storedFile.exists()) {
						// For add.indexes.properties and Language.properties, whichever copy is
						// written first in comparator order is kept, and later ones are not
						// appended.
						if (!_isDuplicatePropFile(patchedFile.getName())) {
							FileUtil.appendFile(
								patchedFile, fileToStore, filename);
						}
					}
					else {
						// The first appender starts from an empty file.
						storedFile.createNewFile();
						FileUtil.appendFile(patchedFile, fileToStore, filename);
					}
				}
				else {
					// Entries marked for removal are copied just like plain entries.
					if (removing) {
						FileUtil.copy(patchedFile, fileToStore);
					}
					else {
						FileUtil.copy(patchedFile, fileToStore);
					}
				}

				OutputUtil.add();
			}
			else {
				// A null or missing patch file is counted for progress but nothing is written.
				OutputUtil.add();
				_log.debug(
					"Deleted file: " + filename + " won't be stored");
			}
		}

		OutputUtil.ready();
	}

	/**
	 * Matches only the bare file name, so any folder holding one of these two names counts.
	 */
	private static boolean _isDuplicatePropFile(String fileName) {
		if (fileName.equals("add.indexes.properties") ||
			fileName.equals("Language.properties")) {

			return true;
		}

		return false;
	}

	private static Logger _log = Logger.getLogger(StoreAction.class);

	private static String _storeFolderName;

	/**
	 * ADD and UPDATE build a store, INFO displays one and RM deletes one.
	 */
	protected enum SubCommands {

		ADD, INFO, RM, UPDATE

	}

}
