/*
 * Treats the portal source tree at the configured source path as the installation. Its release
 * version, read once from ReleaseInfo.java, serves as both name and version. Install backs up and
 * applies patch files in that tree, records what was installed, and rolls back on any failure.
 * Rollback restores from patching-backup.zip, or from patching-backup-<id>.zip when a single patch
 * id was used. Source trees carry no plugin descriptors, and forced revert is not supported.
 */
package com.liferay.tools.patching.plugin;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.config.PatchingConfig;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class SourceInstallation extends AbstractInstallation {

	public SourceInstallation() {
		// Throws ConfigurationException if the source path is unset or no usable version is found,
		// so every constructed instance has a version.
		this.readReleaseVersion();
	}

	public final void forceRevert() {
		logger.info("Forced revert is not supported on source.");
	}

	public final String getBackupPath(final String patchId, final String path) {
		// For example, source path /opt/portal, patch id 42 and path a/B.java give
		// /opt/portal/patching-backup-42.zip/a/B.java; with no id the archive is
		// patching-backup.zip.
		final StringBuffer sb = new StringBuffer(8);
		sb.append(PatchingConfig.getSourcePath());
		sb.append("/");
		sb.append("patching-backup");
		if (!PatchUtil.isNullOrEmpty(patchId)) {
			sb.append("-");
			sb.append(patchId);
		}
		sb.append(".zip");
		sb.append("/");
		sb.append(path);
		return sb.toString();
	}

	public final String getName() {
		return releaseVersion;
	}

	public final String getType() {
		return "source";
	}

	public final String getSourceFolder() {
		return "src";
	}

	@Override
	public final String[] getInstalledPatches() {
		return readInstalledPatches(PatchingConfig.getSourcePath());
	}

	public final String getVersion() {
		return releaseVersion;
	}

	public final void install(final Patch[] patches) {
		try {
			String patchId = null;
			// patchId stays null unless exactly one patch carrying an id is installed.
			if (patches.length == 1) {
				if (patches[0].hasPatchId()) {
					patchId = patches[0].getPatchId();
				}
			}
			// Stored before any work so that a rollback caused by a failure below uses the same
			// archive name.
			rollbackPatchId = patchId;
			final Set newFiles = getNewFiles(patchId);
			final Map backup = backupFiles(PatchingConfig.getSourcePath(), patches, pathResolver);
			applyFiles(PatchingConfig.getSourcePath(), backup, patchId);
			recordInstalledPatches(PatchingConfig.getSourcePath(), backup);
			writeListFile(newFiles, patchId, "new_files.list");
			recordPatches(PatchingConfig.getSourcePath(), patches);
		} catch (final Exception e) {
			logger.error("Problem occurred during installation. Rolling back...");
			rollback();
			throw e;
		}
	}

	public final boolean isSourceBased() {
		return true;
	}

	public final PluginDescriptor[] getPluginDescriptors() {
		return new PluginDescriptor[0];
	}

	public final void rollback() {
		// Restores from the backup archive that install used, the per-patch one if it had an id.
		restoreBackup(PatchingConfig.getSourcePath(), PatchingConfig.getSourcePath() + "/patching-backup"
				+ (PatchUtil.isNullOrEmpty(rollbackPatchId) ? "" : "-" + rollbackPatchId) + ".zip",
				pathResolver);
		final File installedPatchesFile = new File(PatchingConfig.getSourcePath()
				+ "/patching-installed-patches.txt");
		if (installedPatchesFile.exists()) {
			installedPatchesFile.delete();
		}
	}

	@SneakyThrows
	private String readReleaseVersion() {
		if (releaseVersion != null) {
			return releaseVersion;
		}
		if (PatchUtil.isNullOrEmpty(PatchingConfig.getSourcePath())) {
			throw new ConfigurationException("The source.path property is not set in the configuration file.");
		} // FIXME consider removing duplicate since it's already validated

		if (PatchUtil.isNullOrEmpty(PatchingConfig.getSourcePath())) {
			throw new ConfigurationException("The source.path property is not set in the configuration file.");
		}
		File releaseVersionFile;
		// Tries the portal-service location first, then portal-kernel. The assignment in the
		// condition leaves releaseVersionFile on whichever location exists.
		if (!(releaseVersionFile = new File(PatchingConfig.getSourcePath()
				+ "/portal-service/src/com/liferay/portal/kernel/util/ReleaseInfo.java")).exists()
				&& !(releaseVersionFile = new File(PatchingConfig.getSourcePath()
				+ "/portal-kernel/src/com/liferay/portal/kernel/util/ReleaseInfo.java")).exists()
		) {
			throw new ConfigurationException("Couldn't identify the installation folder: "
					+ PatchingConfig.getSourcePath());
		}

		FileInputStream fileInputStream = null;
		BufferedReader reader = null;
		InputStreamReader inputStreamReader = null;
		try {
			fileInputStream = new FileInputStream(releaseVersionFile);
			inputStreamReader = new InputStreamReader(fileInputStream);
			reader = new BufferedReader(inputStreamReader);
			String line = null;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				for (final String versionPattern : VERSION_MARKERS) {
					if (line.startsWith(versionPattern)) {
						// Takes the four characters right after the marker, for example 6210. A
						// shorter line throws, and the outer catch turns that into a
						// ConfigurationException.
						this.releaseVersion = line.substring(versionPattern.length(), versionPattern.length() + 4);
						try {
							// Non-numeric values and values below 6012 are skipped, and scanning
							// goes on. If nothing qualifies, the method ends with Unknown release.
							if (Integer.valueOf(this.releaseVersion) < 6012) {
								continue;
							}
						} catch (final NumberFormatException nfe) {
							continue;
						}
						return this.releaseVersion;
					}
				}
			}
		} catch (final Exception e) {
			throw new ConfigurationException(e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (final Exception e) {
				throw new ConfigurationException(e);
			}
		}
		throw new ConfigurationException("Unknown release in folder " + PatchingConfig.getSourcePath());
	}

	private static Logger logger = Logger.getLogger(SourceInstallation.class);

	/**
	 * A single instance serves all installations, because it reads the source path from
	 * configuration on every call.
	 */
	private static PathResolver pathResolver = new SourcePathResolver();

	private String rollbackPatchId;

	private static final String[] VERSION_MARKERS = new String[] { "static String build = \"",
			"private static final int _PARENT_BUILD_NUMBER = ", "private static final String _BUILD = \"" };
}
