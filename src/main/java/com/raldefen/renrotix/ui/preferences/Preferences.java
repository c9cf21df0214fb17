/*
 * Wraps one lazily created preference store behind static typed getters and setters. When the
 * activator is running this is the bundle's store, otherwise an in-memory PreferenceStore;
 * defaults are written once, when the store is created. Structured settings are stored as JSON
 * strings and enum choices by constant name. Each reader falls back to a fresh object or a given
 * default when the stored text is blank or unreadable. Several numeric getters clamp the stored
 * value into a range, and per-object view settings are keyed by connection id and lowercase object
 * name.
 */
package com.raldefen.renrotix.ui.preferences;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.FieldsFilter;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectsFilter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.renrotix.internal.deployments.model.MetadataComponentsOptions;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.renrotix.internal.openresource.model.OpenResourceSettings;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObjectFilters;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerSearchSettings;
import com.raldefen.renrotix.internal.view.soqlresult.model.ViewDataType;
import com.raldefen.renrotix.ui.Activator;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.apexeditor.ApexEditorOptions;
import com.raldefen.renrotix.ui.editor.apexeditor.ApexExecutionConsoleLogType;
import com.raldefen.renrotix.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.renrotix.ui.preferences.model.FieldsFilterType;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed access to the bundle's preference store. Without a running bundle (unit tests) an
 * in-memory store is used. Defaults are set on first use of the store.
 */
public class Preferences {

	private static final Logger logger = LoggerFactory.getLogger(Preferences.class);

	/**
	 * Set only inside the synchronized getPreferenceStore, so initDefaults runs once for the
	 * store's whole lifetime.
	 */
	private static IPreferenceStore store;

	private Preferences() {
	}

	public static synchronized IPreferenceStore getPreferenceStore() {
		if (store == null) {
			// Defaults are written into the chosen store before it is returned, so no caller reads
			// from it before they exist.
			store = Activator.getDefault() != null ? Activator.getDefault().getPreferenceStore() : new PreferenceStore();
			initDefaults(store);
		}
		return store;
	}

	/**
	 * The defaults the preference pages show; their labels state the ranges.
	 */
	private static void initDefaults(IPreferenceStore s) {
		s.setDefault("apexEditor.clearConsoleBeforeRun", true);
		s.setDefault("apexEditor.consoleLogType", "all");
		s.setDefault("datetime.timezoneId", "Default");
		s.setDefault("datetime.dateFormat", "MMM d yyyy");
		s.setDefault("datetime.datetimeFormat", "MMM d yyyy hh:mm:ss a z");
		// getDebugLogStreamingRefreshInterval raises any stored value below 1000 to 1000.
		s.setDefault("debugLog.streamingRefreshInterval", 10000);
		s.setDefault("general.messagePopup.closeDelaySecs", 10);
		// getConnColorSize clamps this into 3 to 50 when it is read.
		s.setDefault("conn.connColorSize", 3);
		s.setDefault("diff.editor", "default");
		// Both thread counts are clamped into 1 to 25 when they are read.
		s.setDefault("general.threadsProd", 5);
		s.setDefault("general.threadsNonProd", 10);
		// The value is a marker string that isProxyAutoDetect compares against; any other value
		// turns auto-detection off.
		s.setDefault("network.proxyDetection", "network.proxyDetectionAuto");
		s.setDefault("network.connectionTimeout", 30);
		s.setDefault("network.readTimeout", 600);
		// One of the period names that getObjectCacheRefreshTime switches on; an unknown name also
		// acts as one week.
		s.setDefault("objectDetails.cachePeriod", "per_week");
		s.setDefault("soql.nullString", "<null>");
		s.setDefault("soqlDatagrid.nullColor", "255,255,225");
		s.setDefault("datagrid.rowHeight", 22);
		s.setDefault("datagridMatrix.rowHeight", 24);
		// A hex string that getFilterBackgroundColor hands to UIResources.getColor.
		s.setDefault("datagrid.filterBgColor", "#FFFFE1");
		s.setDefault("soql.formatDateDatetimes", true);
		// The default already sits at the upper limit that getQueryResultsWriteBatchSize allows.
		s.setDefault("queryEditor.writeBatchSize", 200);
		s.setDefault("queryEditor.writeThreads", 1);
		s.setDefault("general.exitConfirmation", true);
		s.setDefault("updates.autoDownloadUpdates", true);
		s.setDefault("recentFiles.count", 20);
		s.setDefault("viewData.previewLimit", 100);
	}

	// Generic typed access

	public static boolean getBoolean(String key) {
		// A key with no registered default reads as false here, just as getString gives an empty
		// string and getInt gives 0, per the store's built-in defaults.
		return getPreferenceStore().getBoolean(key);
	}

	/**
	 * The default is registered, so an explicit value equal to the store default still wins.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		// Each call re-registers the default. If two callers pass different defaults for one key,
		// reads that follow use whichever default was registered last.
		getPreferenceStore().setDefault(key, defaultValue);
		return getPreferenceStore().getBoolean(key);
	}

	public static void setBoolean(String key, boolean value) {
		getPreferenceStore().setValue(key, value);
	}

	public static String getString(String key) {
		return getPreferenceStore().getString(key);
	}

	public static String getString(String key, String defaultValue) {
		getPreferenceStore().setDefault(key, defaultValue);
		return getPreferenceStore().getString(key);
	}

	public static void setString(String key, String value) {
		// Null is stored as an empty string, which getJson treats as absent and getList as an
		// empty list.
		getPreferenceStore().setValue(key, value == null ? "" : value);
	}

	private static int getInt(String key) {
		return getPreferenceStore().getInt(key);
	}

	private static void setInt(String key, int value) {
		getPreferenceStore().setValue(key, value);
	}

	/**
	 * A missing or unreadable value gives a new instance of the type.
	 */
	public static <T> T getJson(String key, Class<T> type) {
		String json = getString(key);
		try {
			// Blank text skips parsing and falls through to a new instance. A parse error is
			// logged and also falls through, so callers get default settings instead of an
			// exception.
			if (!json.isBlank()) {
				return JsonMapper.INSTANCE.toObject(json, type);
			}
		} catch (Exception e) {
			logger.warn("Ignoring unreadable preference " + key + ": " + e);
		}
		try {
			// Needs an accessible no-argument constructor. For a type without one the result is
			// null, so callers of getJson can receive null.
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	public static void setJson(String key, Object value) {
		// Null clears the key by storing an empty string.
		setString(key, value == null ? "" : JsonMapper.INSTANCE.toJson(value));
	}

	public static List<String> getList(String key) {
		String json = getString(key);
		try {
			// Returns a mutable copy, e.g. a stored JSON array of two strings gives a two-element
			// list. Blank or malformed text gives an empty list.
			return json.isBlank() ? new ArrayList<>() : new ArrayList<>(JsonMapper.INSTANCE.toList(json, String.class));
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

	public static void setList(String key, List<String> values) {
		// Written as a JSON array, the form getList reads back.
		setJson(key, values);
	}

	private static <E extends Enum<E>> E getEnum(String key, Class<E> type, E defaultValue) {
		try {
			// The stored text must match a constant name exactly, case included. An empty or
			// unknown name makes valueOf throw IllegalArgumentException, and the given default is
			// returned instead.
			return Enum.valueOf(type, getString(key));
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	private static void setEnum(String key, Enum<?> value) {
		// Stores name(), the form getEnum parses; null clears the key.
		setString(key, value == null ? "" : value.name());
	}

	// Apex editor

	public static boolean getApexEditorClearConsole() {
		return getBoolean("apexEditor.clearConsoleBeforeRun");
	}

	public static ApexExecutionConsoleLogType getApexEditorConsoleLogType() {
		// The registered default "all" is a constant name, so with no user choice both the store
		// default and the fallback give all.
		return getEnum("apexEditor.consoleLogType", ApexExecutionConsoleLogType.class, ApexExecutionConsoleLogType.all);
	}

	public static ApexEditorOptions getApexOptions() {
		return getJson("apexEditor.options", ApexEditorOptions.class);
	}

	public static void setApexOptions(ApexEditorOptions options) {
		setJson("apexEditor.options", options);
	}

	// Debug logs

	public static DebugLogLevels getDefaultDebugLogLevels() {
		return getJson("debugLog.defaultLogLevels", DebugLogLevels.class);
	}

	public static void setDefaultDebugLogLevels(DebugLogLevels levels) {
		setJson("debugLog.defaultLogLevels", levels);
	}

	public static DebugLogLevels getStreamingDebugLogLevels() {
		return getJson("debugLog.streamingLogLevels", DebugLogLevels.class);
	}

	public static void setStreamingDebugLogLevels(DebugLogLevels levels) {
		setJson("debugLog.streamingLogLevels", levels);
	}

	public static DebugLogLevels getLooperDebugLogLevels() {
		return getJson("apexLooper.logLevels", DebugLogLevels.class);
	}

	public static void setLooperDebugLogLevels(DebugLogLevels levels) {
		setJson("apexLooper.logLevels", levels);
	}

	public static int getDebugLogStreamingRefreshInterval() {
		// Only a floor is applied: a stored 200 reads as 1000, while large values pass through
		// unchanged.
		return Math.max(1000, getInt("debugLog.streamingRefreshInterval"));
	}

	// Date and time

	/**
	 * The "Default" choice of the page, or nothing stored, means UTC.
	 */
	public static String getTimezoneId() {
		String id = getString("datetime.timezoneId");
		return id.isBlank() || id.equals("Default") ? "UTC" : id;
	}

	public static ZoneId getZoneId() {
		// ZoneId.of throws DateTimeException for an id it does not recognise, so a malformed
		// stored zone surfaces here.
		return ZoneId.of(getTimezoneId());
	}

	public static String getDateFormat() {
		return getString("datetime.dateFormat");
	}

	public static String getDatetimeFormat() {
		return getString("datetime.datetimeFormat");
	}

	// General

	public static int getConnColorSize() {
		// E.g. a stored 1 reads as 3, 80 reads as 50, and 10 stays 10.
		return Math.min(50, Math.max(3, getInt("conn.connColorSize")));
	}

	public static String getDiffEditor() {
		return getString("diff.editor");
	}

	public static int getThreadsProd() {
		// A stored 0 or a negative value still gives one thread, and 40 gives 25.
		return Math.min(25, Math.max(1, getInt("general.threadsProd")));
	}

	public static int getThreadsNonProd() {
		return Math.min(25, Math.max(1, getInt("general.threadsNonProd")));
	}

	public static boolean getExitConfirmation() {
		return getBoolean("general.exitConfirmation");
	}

	public static void setExitConfirmation(boolean value) {
		setBoolean("general.exitConfirmation", value);
	}

	public static int getRecentFilesCount() {
		// Not clamped; whatever was stored is returned.
		return getInt("recentFiles.count");
	}

	// Network

	public static boolean isProxyAutoDetect() {
		// An empty or any other stored value means no automatic proxy detection.
		return "network.proxyDetectionAuto".equals(getString("network.proxyDetection"));
	}

	public static String getProxyHost() {
		return getString("network.proxyHost");
	}

	public static String getProxyPort() {
		return getString("network.proxyPort");
	}

	public static String getProxyUsername() {
		return getString("network.proxyUsername");
	}

	public static String getProxyPassword() {
		return getString("network.proxyPassword");
	}

	public static boolean isIgnoreCertErrors() {
		return getBoolean("network.ignoreCertErrors");
	}

	public static int getConnectionTimeoutSecs() {
		return getInt("network.connectionTimeout");
	}

	public static int getReadTimeoutSecs() {
		return getInt("network.readTimeout");
	}

	public static void openNetworkPreferencesPage() {
		// The dialog is parented to the main shell and opens on the network page. The two null
		// arguments leave every page listed and pass no page data.
		Utils.syncExec(() -> PreferencesUtil.createPreferenceDialogOn(Utils.getMainShell(), NetworkPreferencePage.Id, null, null).open());
	}

	// Notifications

	public static String getNotificationDefaultEmails() {
		return getString("notification.defaultEmails");
	}

	public static String getNotificationsDefaultSlackUrl() {
		return getString("notification.defaultSlackUrl");
	}

	public static DataloadNotifications getNotificationSettings() {
		// Builds a fresh object from the two stored defaults on every call; empty strings are
		// passed through unchanged.
		return new DataloadNotifications().setEmails(getNotificationDefaultEmails())
				.setSlack_webhook_url(getNotificationsDefaultSlackUrl());
	}

	// Object details cache

	public static String getObjectCachePeriod() {
		return getString("objectDetails.cachePeriod");
	}

	/**
	 * Cached object details older than this are refreshed.
	 */
	public static ZonedDateTime getObjectCacheRefreshTime() {
		ZonedDateTime now = ZonedDateTime.now();
		// E.g. with per_day, details cached more than a day before now are due for refresh.
		// per_session returns the current time, so anything cached earlier is refreshed. Empty or
		// unknown values use one week.
		switch (getObjectCachePeriod()) {
		case "per_day":
			return now.minusDays(1);
		case "per_month":
			return now.minusMonths(1);
		case "per_session":
			return now;
		default:
			return now.minusWeeks(1);
		}
	}

	// Query editor and data grids

	public static String getSoqlNullString() {
		return getString("soql.nullString");
	}

	public static boolean isSoqlShowFieldInfo() {
		return getBoolean("soqlDatagrid.showFieldInfo");
	}

	public static boolean isFormatDates() {
		return getBoolean("soql.formatDateDatetimes");
	}

	public static int getDataGridRowHeight() {
		return getInt("datagrid.rowHeight");
	}

	/**
	 * Row height of the matrix grids, which show images in their cells.
	 */
	public static int getDataGridRowHeight2() {
		return getInt("datagridMatrix.rowHeight");
	}

	public static Color getFilterBackgroundColor() {
		// The colour comes from UIResources, keyed by the stored string.
		return UIResources.getColor(getString("datagrid.filterBgColor"));
	}

	public static int getQueryResultsWriteBatchSize() {
		// Clamped into 1 to 200, e.g. a stored 500 reads as 200 and 0 reads as 1.
		return Math.min(200, Math.max(1, getInt("queryEditor.writeBatchSize")));
	}

	public static int getQueryResultsWriteThreads() {
		// Floored at 1, with no upper limit.
		return Math.max(1, getInt("queryEditor.writeThreads"));
	}

	public static ScriptExecutionOptions getScriptExecutionOptions() {
		return getJson("queryEditor.executionOptions", ScriptExecutionOptions.class);
	}

	public static void setScriptExecutionOptions(ScriptExecutionOptions options) {
		setJson("queryEditor.executionOptions", options);
	}

	public static ScriptExecutionOptions getSplitRangeOptions() {
		// Same options type as the script execution options but under its own key, so the two are
		// saved independently.
		return getJson("soqlDatagrid.splitRangeOptions", ScriptExecutionOptions.class);
	}

	public static void setSplitRangeOptions(ScriptExecutionOptions options) {
		setJson("soqlDatagrid.splitRangeOptions", options);
	}

	// View data of an object

	public static int getViewDataPreviewLimit() {
		// Not clamped; setViewDataPreviewLimit stores whatever int it is given.
		return getInt("viewData.previewLimit");
	}

	public static void setViewDataPreviewLimit(int limit) {
		setInt("viewData.previewLimit", limit);
	}

	public static FieldsFilterType getViewDataFieldsType() {
		return getEnum("viewData.fieldsType", FieldsFilterType.class, FieldsFilterType.all);
	}

	public static void setViewDataFieldsType(FieldsFilterType type) {
		setEnum("viewData.fieldsType", type);
	}

	public static boolean isViewDataIncludeDeleted() {
		return getBoolean("viewData.includeDeleted");
	}

	public static void setViewDataIncludeDeleted(boolean value) {
		setBoolean("viewData.includeDeleted", value);
	}

	private static String objectKey(String prefix, Connection conn, String sobjName) {
		// The key joins the prefix, the connection id and the lowercased object name. For object
		// Account it ends in ".account", so "Account" and "ACCOUNT" share one setting. Both conn
		// and sobjName must be non-null or this throws.
		return prefix + "." + conn.getId() + "." + sobjName.toLowerCase();
	}

	public static ViewDataType getViewDataType(Connection conn, String sobjName) {
		// Falls back to preview_records when nothing valid is stored for this object.
		return getEnum(objectKey("viewData.type", conn, sobjName), ViewDataType.class, ViewDataType.preview_records);
	}

	public static void setViewDataType(Connection conn, String sobjName, ViewDataType type) {
		setEnum(objectKey("viewData.type", conn, sobjName), type);
	}

	public static String getViewDataListView(Connection conn, String sobjName) {
		return getString(objectKey("viewData.listView", conn, sobjName));
	}

	public static void setViewDataListView(Connection conn, String sobjName, String listView) {
		setString(objectKey("viewData.listView", conn, sobjName), listView);
	}

	public static String getViewDataSavedScript(Connection conn, String sobjName) {
		return getString(objectKey("viewData.savedScript", conn, sobjName));
	}

	public static void setViewDataSavedScript(Connection conn, String sobjName, String name) {
		setString(objectKey("viewData.savedScript", conn, sobjName), name);
	}

	public static String getViewDataPreviewSoql(Connection conn, String sobjName) {
		return getString(objectKey("viewData.previewSoql", conn, sobjName));
	}

	public static void setViewDataPreviewSoql(Connection conn, String sobjName, String soql) {
		setString(objectKey("viewData.previewSoql", conn, sobjName), soql);
	}

	public static RecordPreviewFieldsType getRecordPreviewFieldsType() {
		return getEnum("recordsViewer.fieldsType", RecordPreviewFieldsType.class, RecordPreviewFieldsType.preview_fields);
	}

	public static void setRecordPreviewFieldsType(RecordPreviewFieldsType type) {
		setEnum("recordsViewer.fieldsType", type);
	}

	public static RecordPreviewFieldsType getSearchDataFieldsType() {
		// Same enum as the record preview setting, but under a separate key with name_fields as
		// the fallback.
		return getEnum("searchData.fieldsType", RecordPreviewFieldsType.class, RecordPreviewFieldsType.name_fields);
	}

	public static void setSearchDataFieldsType(RecordPreviewFieldsType type) {
		setEnum("searchData.fieldsType", type);
	}

	// Widget settings

	public static ObjectsFilter getObjectsWidgetFilter() {
		return getJson("objectsWidget.filter", ObjectsFilter.class);
	}

	public static void setObjectsWidgetFilter(ObjectsFilter filter) {
		setJson("objectsWidget.filter", filter);
	}

	public static FieldsFilter getFieldsWidgetFilter() {
		return getJson("fieldsWidget.filter", FieldsFilter.class);
	}

	public static void setFieldsWidgetFilter(FieldsFilter filter) {
		setJson("fieldsWidget.filter", filter);
	}

	public static ObjectsFilter getObjectPickerSettings() {
		return getJson("objectPicker.settings", ObjectsFilter.class);
	}

	public static void setObjectPickerSettings(ObjectsFilter settings) {
		setJson("objectPicker.settings", settings);
	}

	public static MetadataComponentsOptions getMetadataComponentsOptions() {
		return getJson("metadataComponents.options", MetadataComponentsOptions.class);
	}

	public static void setMetadataComponentsOptions(MetadataComponentsOptions options) {
		setJson("metadataComponents.options", options);
	}

	public static OpenResourceSettings getOpenResourceSettings() {
		return getJson("openResource.settings", OpenResourceSettings.class);
	}

	public static void setOpenResourceSettings(OpenResourceSettings settings) {
		setJson("openResource.settings", settings);
	}

	// Explorer

	public static MetadataFilters getExplorerMetadataSettings() {
		return getJson("explorer.metadataSettings", MetadataFilters.class);
	}

	public static ExplorerObjectFilters getExplorerObjectSettings() {
		return getJson("explorer.objectSettings", ExplorerObjectFilters.class);
	}

	public static ExplorerSearchSettings getExplorerSearchSettings() {
		return getJson("explorer.searchSettings", ExplorerSearchSettings.class);
	}

	public static ExplorerView.LabelStyleType getExplorerLabelStyle() {
		return getEnum("explorer.labelStyle", ExplorerView.LabelStyleType.class, ExplorerView.LabelStyleType.label);
	}

	/**
	 * Defaults to the short style: the first that is neither none nor long.
	 */
	public static ExplorerView.StatsStyleType getExplorerStatsStyle() {
		ExplorerView.StatsStyleType[] values = ExplorerView.StatsStyleType.values();
		// If every constant is either none or long, the first declared constant becomes the
		// fallback instead.
		return getEnum("explorer.statsStyle", ExplorerView.StatsStyleType.class,
				Arrays.stream(values).filter(t -> !t.isNone() && !t.isLong()).findFirst().orElse(values[0]));
	}

	// Updates

	public static boolean isAutoDownloadUpdates() {
		return getBoolean("updates.autoDownloadUpdates");
	}

	public static void setAutoDownloadUpdates(boolean value) {
		setBoolean("updates.autoDownloadUpdates", value);
	}

	public static boolean isManuallyInstallUpdates() {
		// No default is registered for this key, so it reads false until it is set.
		return getBoolean("updates.manuallyInstallUpdates");
	}
}
