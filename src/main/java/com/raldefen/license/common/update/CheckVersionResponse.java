/*
 * Answer to an update check. isAvailable is the only derived value: it is true only when status is
 * available, so a null status, as in a response built without setStatus, reads as no update. The
 * other accessors return their stored fields unchanged.
 */
package com.raldefen.license.common.update;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.json.JsonSerializable;

/**
 * The version check answer, also built by hand for a manual update or pasted as JSON by support.
 * The update and updater URLs may be "file:" paths. Fields without a setter are filled by Jackson
 * through their getters' inferred mutators.
 */
public class CheckVersionResponse implements JsonSerializable {
	private CheckVersionResponseStatus status;
	private String latestVersion;
	private String releaseType;
	private String updateType;
	/**
	 * A primitive boolean, so it is false when the JSON omits it or a hand-built response never
	 * calls setManualInstall.
	 */
	private boolean manualInstall;
	private String updateDownloadUrl;
	private String updaterDownloadUrl;
	private String scriptsDownloadUrl;
	private String manualDownloadUrl;
	private String moreInfoUrl;
	private String releaseNotes;
	private String releaseNotesUrl;

	/**
	 * JsonIgnore keeps this derived flag out of the JSON; without it, an extra available property
	 * would be written beside status.
	 */
	@JsonIgnore
	public boolean isAvailable() { return status == CheckVersionResponseStatus.available; }

	public CheckVersionResponseStatus getStatus() { return status; }
	public CheckVersionResponse setStatus(CheckVersionResponseStatus status) { this.status = status; return this; }

	public String getLatestVersion() { return latestVersion; }
	public CheckVersionResponse setLatestVersion(String latestVersion) { this.latestVersion = latestVersion; return this; }

	public String getReleaseType() { return releaseType; }
	public CheckVersionResponse setReleaseType(String releaseType) { this.releaseType = releaseType; return this; }

	public boolean isManualInstall() { return manualInstall; }
	public CheckVersionResponse setManualInstall(boolean manualInstall) { this.manualInstall = manualInstall; return this; }

	public String getUpdateDownloadUrl() { return updateDownloadUrl; }
	public CheckVersionResponse setUpdateDownloadUrl(String updateDownloadUrl) { this.updateDownloadUrl = updateDownloadUrl; return this; }

	public String getUpdaterDownloadUrl() { return updaterDownloadUrl; }
	public CheckVersionResponse setUpdaterDownloadUrl(String updaterDownloadUrl) { this.updaterDownloadUrl = updaterDownloadUrl; return this; }

	/**
	 * The fields below have getters only, so a hand-built response leaves them null.
	 */
	public String getUpdateType() { return updateType; }
	public String getScriptsDownloadUrl() { return scriptsDownloadUrl; }
	public String getManualDownloadUrl() { return manualDownloadUrl; }
	public String getMoreInfoUrl() { return moreInfoUrl; }
	public String getReleaseNotes() { return releaseNotes; }
	public String getReleaseNotesUrl() { return releaseNotesUrl; }
}
