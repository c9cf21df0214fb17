/*
 * Creates, lists, downloads, deletes and restores encrypted workspace backups kept on a remote
 * server, and stores the sync settings that group them. To make a backup, it zips a filtered copy
 * of the workspace and registers an entry with encryptedHttpPost, which returns an id and an
 * upload URL. It then encrypts the zip with a key built from that id and PUTs the bytes. Restore
 * reverses this: it fetches the entry with its download URL, downloads the file, decrypts it with
 * the same entry-derived key, unzips it, copies it over the workspace and restarts. Every entry
 * posted to the server carries the sync key from getSyncSettings, and the one shared object is
 * reached through the static instance field.
 */
package com.raldefen.renrotix.internal.sync;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.generator.RandomGenerator;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.license.common.sync.RenrotixBackupEntry;
import com.raldefen.license.common.sync.RenrotixBackupsListResponse;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.masterpassword.PasswordEncryptor;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.sync.model.SyncSettings;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.Application;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class SyncService {

	private static final Logger logger = LoggerFactory.getLogger(SyncService.class);

	/**
	 * The constructor is private, so callers go through this field.
	 */
	public static SyncService instance = new SyncService();

	private Urls urls = Urls.INSTANCE;
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;

	/**
	 * Upper limit in bytes on the unencrypted zip: 5 * 1024 * 1024 = 5,242,880.
	 */
	private int MAX_BACKUP_SIZE = 5 * 1024 * 1024;

	/**
	 * Combined with entry values in createCryptor to form the encryption password; the next
	 * constant is used, lower-cased, as the salt.
	 */
	private final String syncKeySuffix = "SYNC_KEY_SUFFIX_PLACEHOLDER";
	private final String syncSalt = "SYNC_SALT_PLACEHOLDER";

	private SyncService() {
	}

	/**
	 * Cancellation is polled only between stages, so a running copy, request or upload finishes
	 * before the cancel is noticed, and the method then returns without error.
	 */
	public void createBackup(String name, IProgressMonitor monitor) {
		File backupZipFile = null;
		try {
			StopWatch sw = new StopWatch();
			logger.info("Creating backup file...");
			backupZipFile = createBackupFile();
			if (monitor.isCanceled()) {
				return;
			}
			logger.info("Created backup file " + backupZipFile + " sized " + Dtils.formatBytes(backupZipFile.length()) + " in " + sw.getTime());

			// Size is measured before encryption, and this plain size is what the entry records.
			// For example, a 6,000,000-byte zip exceeds 5,242,880 and aborts before anything is
			// sent to the server.
			int size = (int) FileUtils.sizeOf(backupZipFile);
			if (size > MAX_BACKUP_SIZE) {
				throw new BusinessException("Backup size [" + size + "] is more than allowd size of [" + MAX_BACKUP_SIZE + "] bytes hence will not be able to continue");
			}
			SyncSettings settings = getSyncSettings();
			RenrotixBackupEntry entry = new RenrotixBackupEntry();
			entry.setSyncKey(settings.getSyncKey());
			entry.setMachineName(settings.getMachineName());
			entry.setInstallationId(LicenseService.INSTANCE.getInstallationId());
			entry.setLicenseKey(LicenseService.INSTANCE.getLicenseKey());
			entry.setVersion(ReleaseInfo.VERSION_STRING);
			entry.setContentType("application/zip");
			entry.setSize(size);
			entry.setName(name);

			if (monitor.isCanceled()) {
				return;
			}

			logger.info("Registering backup entry...");
			sw.reset();
			// The server's reply replaces the local entry, because its id and URL are needed next,
			// for the encryption key and the upload target.
			entry = RestClient.INSTANCE.encryptedHttpPost(urls.getCreateBackupUrl(), entry, RenrotixBackupEntry.class);
			logger.info("Registered backup entry in " + sw.getTime());

			if (monitor.isCanceled()) {
				return;
			}

			// Encrypt the file with the key and upload
			backupZipFile = encryptBackupFile(entry, backupZipFile);

			if (monitor.isCanceled()) {
				return;
			}
			logger.info("Uploading backup content...");
			sw.reset();
			// Uploads to the URL returned at registration, with the encrypted file read fully into
			// memory.
			RestClient.INSTANCE.httpPut(entry.getUrl(), FileUtils.readFileToByteArray(backupZipFile));
			logger.info("Uploaded backup content sized " + Dtils.formatBytes(backupZipFile.length()) + " in " + sw.getTime());
			
			Dtils.deleteFileQuietly(backupZipFile);
		} catch (Exception e) {
			// Any failure is logged and rethrown through SysEx.handle. The finally block removes
			// the temp zip on every path, including the cancellation returns.
			logger.error("Exception while creating backup [" + e.getMessage() + "]", e);
			throw SysEx.handle(e);
		} finally {
			if (backupZipFile != null) {
				Dtils.deleteFileQuietly(backupZipFile);
			}
		}
	}

	/**
	 * Encrypts in place: the file is read fully, encrypted and overwritten, and the same File is
	 * returned.
	 */
	public File encryptBackupFile(RenrotixBackupEntry entry, File file) {
		try {
			PasswordEncryptor encryptor = createCryptor(entry);
			FileUtils.writeByteArrayToFile(file, encryptor.encrypt(FileUtils.readFileToByteArray(file)));
			return file;
		} catch (Exception e) {
			throw SysEx.handle(e);
		}
	}

	/**
	 * Reverse of encryptBackupFile. It must get an entry with the same id and installation id used
	 * at upload, otherwise the derived key differs.
	 */
	public File decryptBackupFile(RenrotixBackupEntry entry, File file) {
		try {
			PasswordEncryptor passwordEncryptor = createCryptor(entry);
			FileUtils.writeByteArrayToFile(file, passwordEncryptor.decrypt(FileUtils.readFileToByteArray(file)));
			return file;
		} catch (Exception e) {
			throw SysEx.handle(e);
		}
	}

	private PasswordEncryptor createCryptor(RenrotixBackupEntry entry) {
		// The password is the id, the installation id and the suffix joined with dashes and
		// lower-cased. For example, id 42 and installation id ABC give "42-abc-" followed by the
		// lower-cased suffix, so the case of the installation id does not matter.
		return new PasswordEncryptor((entry.getId() + "-" + entry.getInstallationId() + "-" + syncKeySuffix).toLowerCase(), syncSalt.toLowerCase());
	}

	// Copies the workspace, minus excluded files, into a temp zip file
	public File createBackupFile() {
		try {
			File backupDir = Dtils.createTempDir("renrotix-backup");
			// The filter is applied to directories as well, so excluded folders such as /cache or
			// /logs are never entered. The final true keeps file dates.
			FileUtils.copyDirectory(new File(Utils.getWorkspacePath()), backupDir, this::shouldIncludeFileInBackup, true);
			Dtils.deleteEmptyDirs(backupDir.getAbsolutePath());

			File zipFile = Dtils.createTempFile("renrotix-backup", ".zip");
			ZipUtil.pack(backupDir, zipFile);

			// we don't want to fail operation if cleanup fails
			Dtils.runQuietly(() -> FileUtils.deleteQuietly(backupDir));
			return zipFile;
		} catch (IOException e) {
			throw SysEx.handle(e);
		}
	}

	private boolean shouldIncludeFileInBackup(File pathname) {
		// Matching runs on the normalized path against forward-slash patterns. endsWith rules drop
		// a file or a whole directory by its name, and contains rules drop anything under a
		// /cache/ folder or with /debug-logs- in its path. Per-machine files such as
		// sync_settings.json are left out, so restoring a backup never overwrites this machine's
		// sync key.
		String path = Dtils.normalizeFilePath(pathname.toString());

		return !(path.endsWith(".log") ||
				path.endsWith(".csv") || 
				path.endsWith(".zip") || 
				path.endsWith(".tar") || 
				path.endsWith(".tar.gz") ||
				path.endsWith(".log.gz") ||
				path.endsWith("/license.txt") ||
				path.endsWith(".git") ||
				path.endsWith("/restcache") ||
				path.endsWith("/cache") ||
				path.endsWith("/.metadata") ||
				path.endsWith("/.settings") ||
				path.endsWith("/.gitignore") ||
				path.endsWith("/logs")  ||
				path.contains("/cache/") ||
				path.contains("/debug-logs-") ||		// Log files from debug
				path.endsWith("/sync_settings.json") ||
				path.endsWith("/recent_files.json") ||
				path.endsWith("/raldefen-dataload-run.json") ||
				path.endsWith("/dev_settings.json") ||
				path.endsWith("/security_settings.json") ||
				path.endsWith("/connection-stats.json")
				);
	}

	public SyncSettings getSyncSettings() {
		// When readObject yields null, defaults with a new key and auto backup off are created and
		// saved at once, so later calls read the same key.
		SyncSettings settings = workspace.readObject(workspace.getSyncSettingsFile(), SyncSettings.class);
		if (settings == null) {
			settings = new SyncSettings();
			settings.setSyncKey(generateNewSyncKey());
			settings.setAutoBackupEnabled(false);
			setSyncSettings(settings);
		}
		return settings;
	}

	public void setSyncSettings(SyncSettings settings) {
		workspace.saveObject(workspace.getSyncSettingsFile(), settings);
	}

	public String generateNewSyncKey() {
		// 64 random characters. The same key must be entered on each computer that should share
		// these backups.
		return RandomGenerator.INSTANCE.randomString(64);
	}

	// Helper for creating backup and displaying in-progress dialog
	public void createBackupInProgress() {
		// The name prompt runs before the progress dialog. createBackup then runs inside that
		// dialog with an indeterminate total.
		String name = Utils.openInput("Backup Name [optional]", "Do you want to specify any name for the backup?");
	
		Utils.runInProgressDialog("Creating Backup", IProgressMonitor.UNKNOWN, monitor -> {
			createBackup(name, monitor);
		});
	}

	public List<RenrotixBackupEntry> getBackupsFromServer() {
		RenrotixBackupEntry entry = new RenrotixBackupEntry();
		// Only the sync key is set on the request entry, so the list is chosen by key, not by
		// machine.
		entry.setSyncKey(getSyncSettings().getSyncKey());
		RenrotixBackupsListResponse resp = RestClient.INSTANCE.encryptedHttpPost(urls.getListBackupsUrl(), entry, RenrotixBackupsListResponse.class);
		return resp.getEntries();
	}

	public void deleteBackup(RenrotixBackupEntry bkp) {
		// Mutates the caller's entry, setting the current sync key on it before posting.
		bkp.setSyncKey(getSyncSettings().getSyncKey());
		RestClient.INSTANCE.encryptedHttpPost(urls.getDeleteBackupsUrl(), bkp, null);
	}

	public RenrotixBackupEntry getBackupFromServer(RenrotixBackupEntry entry) {
		entry.setSyncKey(getSyncSettings().getSyncKey());
		// The reply carries the download URL; downloadBackupAndDecrypt treats a blank URL as a
		// missing backup.
		entry = RestClient.INSTANCE.encryptedHttpPost(urls.getGetBackupsUrl(), entry, RenrotixBackupEntry.class);
		return entry;
	}

	public void restoreBackup(RenrotixBackupEntry entry) {
		// Declining returns before anything is downloaded or changed.
		if (!Utils.openQuestion("Resotre Backup?",
				"If you continue, current Renrotix settings/configuraiton will be overwritten with content from "
						+ "selected backup, which was created on " + Utils.formatDateForDisplay(entry.getCreatedAt()) 
						+ ".\n\n"
						+ "Once the backup is restored, Renrotix will be restarted. So if you have any unsaved files, "
						+ "you might want to save and come back to restore the backup.\n\n"
						+ "Are you sure you want to continue?")) {
			return;
		}
		try {
			File dir = downloadBackupAndDecrypt(entry);
			if (dir == null) {
				return;
			}
			// Copies over the workspace without deleting anything, so workspace files absent from
			// the backup stay, including the excluded logs and settings files.
			FileUtils.copyDirectory(dir, new File(Utils.getWorkspacePath()), TrueFileFilter.TRUE, true);
			Dtils.runQuietly(() -> FileUtils.deleteQuietly(dir));
			Application.RESTORE_IN_PROGRESS = true;
			Utils.restart();
		} catch (Exception e) {
			// Download, decrypt, unzip and copy errors go to Utils.handleException instead of
			// propagating, so the calling dialog carries on normally.
			Utils.handleException(e);
		}
	}

	// May return null if the backup content is not downloaded
	private File downloadBackupAndDecrypt(RenrotixBackupEntry entry) {
		// Re-fetches the entry to get its current URL; from here on the parameter refers to the
		// server's reply.
		entry = getBackupFromServer(entry);
		if (Dtils.isBlank(entry.getUrl())) {
			Utils.showError("Could not get Backup", "Could not retrieve the backup. May be backup has been deleted. Please refresh the backups and try again");
			return null;
		}

		// The temp zip is named with the entry id. It is decrypted in place, unpacked and deleted,
		// leaving only the unpacked directory for the caller.
		File tempFile = Dtils.createTempFile("renrotix-backup-" + entry.getId(), ".zip");
		RestClient.INSTANCE.downloadAndSave(entry.getUrl(), tempFile.getAbsolutePath());
		decryptBackupFile(entry, tempFile);

		File unpackDir = Dtils.createTempDir("renrotix-backup");
		ZipUtil.unpack(tempFile, unpackDir);
		Dtils.deleteFileQuietly(tempFile.getAbsolutePath());
		return unpackDir;
	}

	public void viewBackup(RenrotixBackupEntry entry) {
		File file = Utils.callInProgressDialog("Downloading and Decrypting Backup...", IProgressMonitor.UNKNOWN, monitor -> {
			return downloadBackupAndDecrypt(entry);
		});
		// A null result means downloadBackupAndDecrypt has already shown its error.
		if (file == null) {
			return;
		}
		// The decrypted copy stays in the temp directory so it can be browsed.
		Utils.openFolder(file.getAbsolutePath());
	}

	public void createDailyBackup(IProgressMonitor monitor) {
		// Skipped entirely when the license limits do not allow backup and restore.
		if (!LicenseLimits.instance.isBackupRestoreEnabled()) {
			return;
		}

		SyncSettings syncSettings = getSyncSettings();
		LocalDate lastAutoBackupDate =  syncSettings.getLastAutoBackupDate();
		LocalDate today = LocalDate.now();
		// Runs at most once per calendar day: if the last date is yesterday or unset, a backup is
		// taken; if it is today, the call is skipped. The date is saved only after createBackup
		// returns without throwing, so a failed backup is tried again on the next call.
		if (syncSettings.isAutoBackupEnabled() && (lastAutoBackupDate == null || lastAutoBackupDate.isBefore(today))) {
			createBackup("Daily auto backup for " + today, monitor);
			syncSettings.setLastAutoBackupDate(today);
			setSyncSettings(syncSettings);
		} else {
			logger.info("Auto backup not configured or it has already been taken for the day");
		}
	}

}
