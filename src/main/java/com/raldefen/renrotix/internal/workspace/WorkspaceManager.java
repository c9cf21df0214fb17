/*
 * Maps the workspace's common and per-connection files and folders to path strings and reads and
 * writes JSON objects at those paths through JsonMapper. The path getters only build strings from
 * the workspace path and create nothing; only the temp-file, temp-dir and new-file helpers make
 * folders. The readers differ on a missing or broken file: readObject gives null or throws,
 * readObjectIgnoreErrors gives a new object or null, and readList gives an empty list. The clear
 * methods remove cache subtrees with deleteQuietly, so a missing folder is not an error. The
 * shared INSTANCE keeps no mutable state, and concurrent saves of one file go through per-thread
 * temporary files.
 */
package com.raldefen.renrotix.internal.workspace;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectsList;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.recent.model.RecentFileItem;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.renrotix.ui.model.Component;
import com.raldefen.renrotix.ui.model.ComponentGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layout of the workspace and JSON storage of its objects. Common files live under
 * <workspace>/rfcommon, each connection has its own folder <workspace>/<connection name>.
 * Directories are returned as paths without a trailing slash.
 */
public class WorkspaceManager {

	private static final Logger logger = LoggerFactory.getLogger(WorkspaceManager.class);

	/**
	 * Only instance, since the constructor is private; it holds nothing but constants, so any
	 * thread can use it.
	 */
	public static final WorkspaceManager INSTANCE = new WorkspaceManager();

	/**
	 * Folder name of the common files; clearConnectionCaches skips a folder with this name so it
	 * is not treated as a connection folder.
	 */
	private static final String COMMON = "rfcommon";

	private WorkspaceManager() {
	}

	// Reading and saving objects

	/**
	 * Null when the file does not exist; a file that cannot be read throws.
	 */
	public <T> T readObject(String file, Class<T> type) {
		File f = new File(file);
		// A missing file gives null without calling the mapper, so only read or parse failures
		// reach the caller as exceptions.
		return f.exists() ? JsonMapper.INSTANCE.toObject(f, type) : null;
	}

	/**
	 * A file that does not exist yet reads as a new, empty object, so the services start with empty
	 * content on a new workspace; an unreadable file gives null.
	 */
	public <T> T readObjectIgnoreErrors(String file, Class<T> type) {
		if (!new File(file).exists()) {
			try {
				// Needs a no-argument constructor; a type without one, or one whose constructor
				// throws, gives null.
				return type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				return null;
			}
		}
		// The file exists here, so null from this call means a read failure, and that failure is
		// logged.
		return readObjectIgnoreErrors(file, type, true);
	}

	public <T> T readObjectIgnoreErrors(File file, Class<T> type) {
		return readObjectIgnoreErrors(file.getPath(), type);
	}

	/**
	 * Null when the file is missing or unreadable; logError says whether a read failure is logged.
	 */
	public <T> T readObjectIgnoreErrors(String file, Class<T> type, boolean logError) {
		try {
			return readObject(file, type);
		} catch (Exception e) {
			if (logError) {
				// The exception is logged with the type and path, e.g. "Exception while reading
				// SobjectsList from <path>".
				logger.error("Exception while reading " + type.getSimpleName() + " from " + file, e);
			}
			// A missing file also lands here as null, because readObject returns null for it
			// without throwing.
			return null;
		}
	}

	/**
	 * Written to a temporary file first and then moved over the old one, so readers never see a
	 * half written file. The temporary file is the writing thread's own, as jobs save the same
	 * file at once.
	 */
	public void saveObject(File file, Object object) {
		// For example, saving ".../settings/urls.json" from thread 17 writes
		// ".../settings/urls.json.17.tmp" first.
		File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		JsonMapper.INSTANCE.toJson(tmp, object);
		try {
			// An atomic replace means a reader sees either the old or the new content.
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			try {
				// Fallback when the atomic move fails, for example on a file system without atomic
				// moves; the replace still happens, but not atomically.
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e1) {
				// Only a failure of this second move reaches the caller.
				throw new SystemException("Exception while saving " + file, e1);
			}
		}
	}

	public void saveObject(String file, Object object) {
		saveObject(new File(file), object);
	}

	public void deleteObject(String file) {
		FileUtils.deleteQuietly(new File(file));
	}

	private <T> List<T> readList(String file, Class<T> type) {
		try {
			File f = new File(file);
			if (f.exists()) {
				// Copied into an ArrayList so callers can add to and remove from the list they
				// get.
				return new ArrayList<>(JsonMapper.INSTANCE.toList(Files.readString(f.toPath()), type));
			}
		} catch (Exception e) {
			// Any failure is logged and gives an empty list, like a missing file, so callers
			// cannot tell the two apart.
			logger.error("Exception while reading " + file, e);
		}
		return new ArrayList<>();
	}

	/**
	 * Files below dir (at any depth) whose name matches the wildcard pattern, e.g. "*.json".
	 */
	public List<String> listFiles(String dir, String pattern) {
		File d = new File(dir);
		// A missing dir or a plain file gives an empty list instead of an exception.
		if (!d.isDirectory()) {
			return new ArrayList<>();
		}
		// TrueFileFilter as the directory filter descends into every subfolder; only file names
		// are matched against the pattern.
		return FileUtils.listFiles(d, WildcardFileFilter.builder().setWildcards(pattern).get(), TrueFileFilter.INSTANCE)
				.stream().map(File::getAbsolutePath).sorted().collect(Collectors.toList());
	}

	public File createTempFile(String prefix, String suffix) {
		try {
			// The temp dir is created first because File.createTempFile needs an existing
			// directory, and clearCommonCache may have deleted it.
			return File.createTempFile(prefix, suffix, mkdirs(getCommonTempDir()));
		} catch (IOException e) {
			throw new SystemException("Exception while creating temp file " + prefix, e);
		}
	}

	public File createTempDir(String prefix) {
		try {
			return Files.createTempDirectory(mkdirs(getCommonTempDir()).toPath(), prefix).toFile();
		} catch (IOException e) {
			throw new SystemException("Exception while creating temp dir " + prefix, e);
		}
	}

	/**
	 * Creates a new file in the common files dir named name + suffix + "." + extn, adding a number
	 * to the name when that is taken. Returns its path.
	 */
	public String createNewFile(String name, String suffix, String extn, String contents) {
		File dir = mkdirs(getCommonFilesDir());
		// For example, suffix "_copy" and extn "txt" give "_copy.txt"; a null suffix gives ".txt".
		String end = (suffix == null ? "" : suffix) + "." + extn;
		File file = new File(dir, name + end);
		for (int i = 1; file.exists(); i++) {
			// The number goes between name and suffix: "report_copy.txt" is taken, so
			// "report-1_copy.txt", then "report-2_copy.txt", and so on.
			file = new File(dir, name + "-" + i + end);
		}
		try {
			// Null contents give an empty file.
			FileUtils.writeStringToFile(file, contents == null ? "" : contents, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SystemException("Exception while creating file " + file, e);
		}
		return file.getAbsolutePath();
	}

	private static File mkdirs(String dir) {
		File d = new File(dir);
		// The result is not checked, so an existing folder is fine; if creation fails, the next
		// file operation in that folder throws.
		d.mkdirs();
		return d;
	}

	private static void delete(String path) {
		// Deletes folders recursively and ignores a missing path and any failure.
		FileUtils.deleteQuietly(new File(path));
	}

	// Common dirs and files

	public String getCommonDir() {
		// For example "<workspace>/rfcommon"; the other common folders below build on this.
		return Utils.getWorkspacePath() + "/" + COMMON;
	}

	private String getSettingsDir() {
		return getCommonDir() + "/settings";
	}

	private String getCommonCacheDir() {
		return getCommonDir() + "/cache";
	}

	public String getCommonFilesDir() {
		return getCommonDir() + "/files";
	}

	public String getCommonTempDir() {
		return getCommonDir() + "/temp";
	}

	public String getCommonMiscDir() {
		return getCommonDir() + "/misc";
	}

	public String getDiffViewerCacheDir() {
		return getCommonCacheDir() + "/diff-viewer";
	}

	public String getDataloaderCacheDir() {
		return getCommonCacheDir() + "/dataloader";
	}

	public String getUpdateDownloadDir() {
		return getCommonDir() + "/updates";
	}

	public String getGoogleCredentialsDir() {
		return getCommonDir() + "/google-credentials";
	}

	public String getDataloadsDir() {
		return getCommonDir() + "/dataloads";
	}

	public String getDataloadsDmlDir() {
		return getCommonDir() + "/dataloads-dml";
	}

	public String getDataloadsSoqlBulkApiDir() {
		return getCommonDir() + "/dataloads-soqlbulkapi";
	}

	public String getDeploymentsDir() {
		return getCommonDir() + "/deployments";
	}

	public String getScheduledJobsDir() {
		return getCommonDir() + "/scheduled-jobs";
	}

	public String getFieldDataAnalysisDir() {
		return getCommonDir() + "/field-data-analysis";
	}

	public String getTestDataProfilesDir() {
		return getCommonDir() + "/testdata-profiles";
	}

	public String getTestDataProfileFile(TestDataProfile profile) {
		return getTestDataProfilesDir() + "/testdata-profile-" + profile.getId() + ".json";
	}

	/**
	 * The log paths are relative to the workspace path.
	 */
	public String getRenrotixLogsDir() {
		// Leading slash and no workspace prefix, e.g. "/rfcommon/logs", unlike the other getters,
		// which return full paths.
		return "/" + COMMON + "/logs";
	}

	public String getRenrotixLogPath() {
		return getRenrotixLogsDir() + "/renrotix.log";
	}

	public String getEclipseLogPath() {
		// Relative to the workspace path like the log paths above.
		return "/.metadata/.log";
	}

	public void clearCommonCache() {
		// Removes the diff-viewer and dataloader caches and every file made by createTempFile or
		// createTempDir.
		delete(getCommonCacheDir());
		delete(getCommonTempDir());
	}

	// Settings files

	private String getSettingsFile(String name) {
		// For example getSettingsFile("urls.json") gives
		// "<workspace>/rfcommon/settings/urls.json".
		return getSettingsDir() + "/" + name;
	}

	public String getAppSettingsFile() {
		return getSettingsFile("app_settings.json");
	}

	public String getLicenseFile() {
		return getSettingsFile("license.json");
	}

	public String getActionsEnablementFile() {
		return getSettingsFile("actions-enablement.json");
	}

	public String getAsyncSoqlsFile() {
		return getSettingsFile("async-soqls.json");
	}

	public String getCompareDataProfilesFile() {
		return getSettingsFile("compare-data-profiles.json");
	}

	public String getCompareFieldsProfilesFile() {
		return getSettingsFile("compare-fields-profiles.json");
	}

	public String getDataAccountSettingsFile() {
		return getSettingsFile("data-accounts.json");
	}

	public String getDatatableFiltersFile() {
		return getSettingsFile("datatable-filters.json");
	}

	public String getDatatableGridSettingsFile() {
		return getSettingsFile("datatable-grid-settings.json");
	}

	public String getDatatableSettingsFile() {
		return getSettingsFile("datatable-settings.json");
	}

	public String getDmlExecutionsSettingsFile() {
		return getSettingsFile("dml-executions.json");
	}

	public String getDmlExecutionCountersSettingsFile() {
		return getSettingsFile("dml-execution-counters.json");
	}

	public String getFavoritesFile() {
		return getSettingsFile("favorites.json");
	}

	public String getFormulaPlaygroundSettingsFile() {
		return getSettingsFile("formula-playground.json");
	}

	public String getMetadataFiltersFile() {
		return getSettingsFile("metadata-filters.json");
	}

	public String getMetadataSearchHistoryFile() {
		return getSettingsFile("metadata-search-history.json");
	}

	public String getObjectSelectionsFile() {
		return getSettingsFile("object-selections.json");
	}

	public String getParentChildBrowserSettingsFile() {
		return getSettingsFile("parent-child-browser.json");
	}

	public String getProsetGroupsFile() {
		return getSettingsFile("proset-groups.json");
	}

	public String getProsetsPickerHistoryFile() {
		return getSettingsFile("prosets-picker-history.json");
	}

	public String getRecentMetadataFile() {
		return getSettingsFile("recent-metadata.json");
	}

	public String getRecentObjectsFile() {
		return getSettingsFile("recent-objects.json");
	}

	public String getRecordPreviewSettingsFile() {
		return getSettingsFile("record-preview.json");
	}

	public String getSavedScriptFile() {
		return getSettingsFile("saved-scripts.json");
	}

	public String getSchemaDescribeProfilesFile() {
		return getSettingsFile("schema-describe-profiles.json");
	}

	public String getSchemaReportProfilesFile() {
		return getSettingsFile("schema-report-profiles.json");
	}

	public String getSyncSettingsFile() {
		return getSettingsFile("sync-settings.json");
	}

	public String getTextHistoryFile() {
		return getSettingsFile("text-history.json");
	}

	public String getUrlsFile() {
		return getSettingsFile("urls.json");
	}

	public String getUsersPickerHistoryFile() {
		return getSettingsFile("users-picker-history.json");
	}

	public String getVarsFile() {
		return getSettingsFile("variables.json");
	}

	public List<RecentFileItem> getRecentFiles() {
		// The recent files and the execution history are reached only through these get/set pairs,
		// so their file names are private to this class.
		return readList(getSettingsFile("recent-files.json"), RecentFileItem.class);
	}

	public void setRecentFiles(List<RecentFileItem> files) {
		saveObject(getSettingsFile("recent-files.json"), files);
	}

	public List<ExecutionHistoryItem> getExecutionHistoryItems() {
		return readList(getSettingsFile("execution-history.json"), ExecutionHistoryItem.class);
	}

	public void setExecutionHistoryItems(List<ExecutionHistoryItem> items) {
		saveObject(getSettingsFile("execution-history.json"), items);
	}

	// License

	public UserLicense getLicense() {
		// Uses the form that gives null on a missing file, so no license reads as null rather than
		// as a new empty UserLicense.
		return readObjectIgnoreErrors(getLicenseFile(), UserLicense.class, true);
	}

	public void saveLicense(UserLicense license) {
		saveObject(getLicenseFile(), license);
	}

	public String getLicenseText() {
		try {
			File file = new File(getLicenseFile());
			// The raw JSON text, "" when there is no file; unlike getLicense, a read failure
			// throws.
			return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new SystemException("Exception while reading the license", e);
		}
	}

	// Connection dirs and files

	public String getConnectionDir(Connection conn) {
		// The connection name is used as it is as the folder name next to rfcommon, e.g.
		// "<workspace>/MyOrg".
		return Utils.getWorkspacePath() + "/" + conn.getName();
	}

	public String getConnectionCacheDir(Connection conn) {
		return getConnectionDir(conn) + "/cache";
	}

	public String getSobjectsDetailsCacheDir(Connection conn) {
		return getConnectionCacheDir(conn) + "/sobjects";
	}

	private String getSobjectsListFile(Connection conn) {
		return getConnectionCacheDir(conn) + "/sobjects-list.json";
	}

	private String getSobjectDetailsFile(Connection conn, String sobject) {
		// Lowercased, so "Account" and "account" share the file ".../cache/sobjects/account.json".
		return getSobjectsDetailsCacheDir(conn) + "/" + sobject.toLowerCase() + ".json";
	}

	public String getMetadataDir(Connection conn) {
		return getConnectionDir(conn) + "/metadata";
	}

	public String getServerMetadataListDir(Connection conn) {
		return getConnectionCacheDir(conn) + "/metadata-list";
	}

	public String getEmailLogsCacheDir(Connection conn) {
		return getConnectionCacheDir(conn) + "/email-logs";
	}

	public String getConnStatsFile(Connection conn) {
		return getConnectionDir(conn) + "/connection-stats.json";
	}

	public String getSchemaListObject(Connection conn) {
		return getConnectionCacheDir(conn) + "/schema-list.json";
	}

	public Optional<SobjectsList> getSobjectsList(Connection conn) {
		// Empty when the file is missing or unreadable; the three-argument read keeps a missing
		// file from turning into a new empty list object.
		return Optional.ofNullable(readObjectIgnoreErrors(getSobjectsListFile(conn), SobjectsList.class, true));
	}

	public void saveSobjectsList(Connection conn, SobjectsList list) {
		saveObject(getSobjectsListFile(conn), list);
	}

	public Optional<SobjectDetails> getSobjectDetails(Connection conn, String sobject) {
		return Optional.ofNullable(readObjectIgnoreErrors(getSobjectDetailsFile(conn, sobject), SobjectDetails.class, true));
	}

	public WorkspaceManager setSobjectDetails(Connection conn, SobjectDetails sobject) {
		// The file name comes from the details' own name, so getSobjectDetails finds it under the
		// same lowercased name.
		saveObject(getSobjectDetailsFile(conn, sobject.getName()), sobject);
		// Returns this so several details can be saved in a chain.
		return this;
	}

	public boolean isSobjectDetailsFileExists(Connection conn, String sobject) {
		return new File(getSobjectDetailsFile(conn, sobject)).exists();
	}

	/**
	 * Details are saved when fetched from the server, so the file time is the refresh time. Null
	 * when there is no file.
	 */
	public ZonedDateTime getSobjectDetailsRefreshTime(Connection conn, String sobject) {
		File file = new File(getSobjectDetailsFile(conn, sobject));
		// The file's last-modified milliseconds shown in the system time zone.
		return file.exists() ? ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault()) : null;
	}

	public boolean isMetadataExists(Connection conn, Component component) {
		// A component without a file name counts as absent; the name is resolved inside the
		// connection's metadata folder.
		return component.getFileName() != null && new File(getMetadataDir(conn), component.getFileName()).exists();
	}

	/**
	 * Component listings are not kept on disk, so the group always has to be listed from the
	 * server.
	 */
	public ComponentGroup loadGroup(Connection conn, ComponentGroup group) {
		return null;
	}

	public void clearCache(Connection conn) {
		// Removes the whole cache folder: sobject details, sobjects list, schema list, server
		// metadata list and email logs; the metadata folder outside the cache stays.
		delete(getConnectionCacheDir(conn));
	}

	public void clearObjectsCache(Connection conn) {
		// Both the details folder and the list file must go, so the list and the details are
		// refetched together.
		delete(getSobjectsDetailsCacheDir(conn));
		delete(getSobjectsListFile(conn));
	}

	public void clearMetadataCache(Connection conn) {
		// The metadata folder is outside the cache, so clearCache alone keeps the downloaded
		// metadata; this method removes it with its listings.
		delete(getMetadataDir(conn));
		delete(getServerMetadataListDir(conn));
		delete(getConnectionCacheDir(conn) + "/metadata-fileinfos");
	}

	/**
	 * Clears the cache of every connection folder of the workspace.
	 */
	public void clearConnectionCaches() {
		// listFiles gives null when the workspace path is not a readable directory, which the next
		// check handles.
		File[] dirs = new File(Utils.getWorkspacePath()).listFiles(File::isDirectory);
		if (dirs == null) {
			return;
		}
		for (File dir : dirs) {
			// Hidden folders such as ".metadata" and the common folder are skipped; any other
			// folder counts as a connection folder.
			if (!dir.getName().equals(COMMON) && !dir.getName().startsWith(".")) {
				FileUtils.deleteQuietly(new File(dir, "cache"));
			}
		}
	}
}
