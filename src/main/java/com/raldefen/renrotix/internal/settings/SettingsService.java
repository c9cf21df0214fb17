/*
 * Singleton facade over one Settings object. Every getter goes through settings(), which loads the
 * workspace file lazily under the instance lock. Every setter changes that object and then
 * rewrites the whole file through save(). Developer options live in a nested DevSettings reached
 * by dev(), whose null fields the getters map to defaults. Free strings and JSON values share one
 * key-value map. The version read from disk is kept apart from the running release that is stamped
 * into the object at load.
 */
package com.raldefen.renrotix.internal.settings;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.network.Environment;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.settings.model.DevSettings;
import com.raldefen.renrotix.internal.settings.model.Settings;
import com.raldefen.renrotix.internal.update.Version;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application settings of the workspace. They are read on first use, so a migration that runs
 * at startup sees the file before anything is written. Every change is saved at once.
 */
public class SettingsService {

	private static final Logger logger = LoggerFactory.getLogger(SettingsService.class);

	public static final SettingsService INSTANCE = new SettingsService();

	/**
	 * Null until first access; after that it is the single instance that every getter reads and
	 * save() writes.
	 */
	private Settings settings;

	/**
	 * Set in the same step that loads settings, so it is only meaningful after settings() has run.
	 */
	private Version initialSettingsVersion;

	private SettingsService() {
	}

	/**
	 * Synchronized so two threads making the first access cannot both read the file and end up
	 * holding different objects.
	 */
	private synchronized Settings settings() {
		if (settings == null) {
			WorkspaceManager ws = WorkspaceManager.INSTANCE;
			Settings read = ws.readObjectIgnoreErrors(ws.getAppSettingsFile(), Settings.class, true);
			// When the read returns null, fresh defaults are used instead of failing.
			settings = read == null ? new Settings() : read;
			// Guarantees dev() never returns null, even for a loaded object that carries no
			// DevSettings.
			if (settings.getDevSettings() == null) {
				settings.setDevSettings(new DevSettings());
			}
			// A new workspace counts as written by this release.
			initialSettingsVersion = settings.getVersion() == null ? ReleaseInfo.VERSION : new Version(settings.getVersion());
			// The new version is set in memory only and reaches disk at the next save. For
			// example, a file from an older release keeps that release in initialSettingsVersion,
			// while getVersion now reports the running one.
			settings.setVersion(ReleaseInfo.VERSION_STRING);
		}
		return settings;
	}

	private DevSettings dev() {
		return settings().getDevSettings();
	}

	/**
	 * Writes the entire object, not just the changed field. Failures are logged and swallowed, so
	 * a setter never throws on I/O, but the change then lives only in memory until a later save
	 * succeeds.
	 */
	private synchronized void save() {
		try {
			WorkspaceManager.INSTANCE.saveObject(WorkspaceManager.INSTANCE.getAppSettingsFile(), settings());
		} catch (Exception e) {
			logger.error("Exception while saving application settings", e);
		}
	}

	public void preShutdown() {
		// A final save, so the version stamped at load reaches disk even in a session where
		// nothing was set.
		save();
	}

	/**
	 * The release that wrote the settings before this session.
	 */
	public Version getInitialSettingsVersion() {
		// Called for its side effect of loading, which fills initialSettingsVersion. Without it
		// the field could still be null.
		settings();
		return initialSettingsVersion;
	}

	// Master password

	public String getPasswordSalt() {
		return settings().getPasswordSalt();
	}

	public void setPasswordSalt(String salt) {
		settings().setPasswordSalt(salt);
		save();
	}

	public String getSamplePassword() {
		return settings().getSamplePassword();
	}

	public void setSamplePassword(String samplePassword) {
		settings().setSamplePassword(samplePassword);
		save();
	}

	// Contact details used by the support, review and referral dialogs

	public String getContactFirstName() {
		return settings().getContactFirstName();
	}

	public void setContactFirstName(String name) {
		settings().setContactFirstName(name);
		save();
	}

	public String getContactLastName() {
		return settings().getContactLastName();
	}

	public void setContactLastName(String name) {
		settings().setContactLastName(name);
		save();
	}

	public String getContactSupportEmail() {
		return settings().getContactSupportEmail();
	}

	public void setContactSupportEmail(String email) {
		settings().setContactSupportEmail(email);
		save();
	}

	// License reminders

	public boolean isLicenseReminder1DaysShown() {
		return settings().isLicenseReminder1DaysShown();
	}

	public void setLicenseReminder1DaysShown(boolean shown) {
		settings().setLicenseReminder1DaysShown(shown);
		save();
	}

	public boolean isLicenseReminder7DaysShown() {
		return settings().isLicenseReminder7DaysShown();
	}

	public void setLicenseReminder7DaysShown(boolean shown) {
		settings().setLicenseReminder7DaysShown(shown);
		save();
	}

	public boolean isLicenseReminder15DaysShown() {
		return settings().isLicenseReminder15DaysShown();
	}

	public void setLicenseReminder15DaysShown(boolean shown) {
		settings().setLicenseReminder15DaysShown(shown);
		save();
	}

	public boolean isLicenseReminder30DaysShown() {
		return settings().isLicenseReminder30DaysShown();
	}

	public void setLicenseReminder30DaysShown(boolean shown) {
		settings().setLicenseReminder30DaysShown(shown);
		save();
	}

	// Misc state

	public boolean isConsolasFontInitialized() {
		return settings().isConsolasFontInitialized();
	}

	public void setConsolasFontInitialized(boolean initialized) {
		settings().setConsolasFontInitialized(initialized);
		save();
	}

	public void setLastVersionCheckDate() {
		// Stores the current time in the system default zone.
		settings().setLastVersionCheckDate(ZonedDateTime.now());
		save();
	}

	public String getString(String key) {
		// Returns null for a missing key. The map is used directly, so it must not be null.
		return settings().getValues().get(key);
	}

	public void setString(String key, String value) {
		settings().getValues().put(key, value);
		save();
	}

	/**
	 * The default is returned when nothing is stored or the stored JSON cannot be read.
	 */
	public <T> T getJson(String key, Class<T> type, T defaultValue) {
		String json = getString(key);
		try {
			// A missing key gives the default without parsing. A stored value that fails to parse
			// is logged at warn level and also gives the default, so a corrupt entry never stops a
			// caller.
			return json == null ? defaultValue : JsonMapper.INSTANCE.toObject(json, type);
		} catch (Exception e) {
			logger.warn("Ignoring unreadable setting " + key + ": " + e);
			return defaultValue;
		}
	}

	public void setJson(String key, Object value) {
		// Stores JSON text, so getJson with the same key and a compatible type reads it back.
		setString(key, JsonMapper.INSTANCE.toJson(value));
	}

	// Developer settings; a null value means "not set"

	public boolean isUsageStatsEnabled() {
		// Opt-out rule: null (never set) and true both count as enabled, and only an explicit
		// false disables.
		return !Boolean.FALSE.equals(dev().getUsageStatsEnabled());
	}

	public void setUsageStatsEnabled(boolean enabled) {
		dev().setUsageStatsEnabled(enabled);
		save();
	}

	public boolean isErrorsStatsEnabled() {
		// Same opt-out rule as usage statistics.
		return !Boolean.FALSE.equals(dev().getErrorStatsEnabled());
	}

	public void setErrorStatsEnabled(boolean enabled) {
		dev().setErrorStatsEnabled(enabled);
		save();
	}

	public boolean isIgnoreDialogSettings() {
		// Opt-in rule: only an explicit true enables, and null counts as off.
		return Boolean.TRUE.equals(dev().getIgnoreDialogSettings());
	}

	public void setIgnoreDialogSettings(boolean ignore) {
		dev().setIgnoreDialogSettings(ignore);
		save();
	}

	public boolean isIgnoreNetworkErrors() {
		return Boolean.TRUE.equals(dev().getIgnoreNetworkError());
	}

	public void setIgnoreNetworkErrors(boolean ignore) {
		dev().setIgnoreNetworkError(ignore);
		save();
	}

	public boolean isDev() {
		return Boolean.TRUE.equals(dev().getDev());
	}

	public void setDev(boolean dev) {
		dev().setDev(dev);
		save();
	}

	/**
	 * Internal features are shown to developers only.
	 */
	public boolean isInternalFeaturesEnabled() {
		return isDev();
	}

	public Environment getEnvironment() {
		return dev().getEnvironment();
	}

	public void setEnvironment(Environment env) {
		dev().setEnvironment(env);
		save();
	}

	public Environment getLicenseEnvironment() {
		return dev().getLicEnvironment();
	}

	public void setLicEnvironment(Environment env) {
		dev().setLicEnvironment(env);
		save();
	}

	public Environment getEffectiveEnvironment() {
		// With no environment chosen this falls back to prd. Both getEnvironment calls read the
		// same field.
		return getEnvironment() == null ? Environment.prd : getEnvironment();
	}

	public Environment getEffectiveLicEnvironment() {
		return getLicenseEnvironment() == null ? Environment.prd : getLicenseEnvironment();
	}

	public String getUpdateErrorSimulationCode() {
		return dev().getUpdateErrorSimulationCode();
	}

	public void setUpdateErrorSimulationCode(String code) {
		dev().setUpdateErrorSimulationCode(code);
		save();
	}

	public String getDataloaderPath() {
		return dev().getDataloaderPath();
	}

	public void setDataloaderPath(String path) {
		dev().setDataloaderPath(path);
		save();
	}

	public String getProductEdition() {
		return dev().getProductEdition();
	}

	public void setProductEdition(String edition) {
		dev().setProductEdition(edition);
		save();
	}
}
