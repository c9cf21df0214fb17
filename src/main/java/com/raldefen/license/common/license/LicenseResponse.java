package com.raldefen.license.common.license;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * The license server's answer to check, activate, trial and convert-to-free calls. Read-only: Jackson
 * fills the fields through the getters' inferred mutators.
 */
public class LicenseResponse implements JsonSerializable {
	private boolean valid;
	private boolean notFound;
	private String message;
	private UserLicense license;

	public boolean isValid() { return valid; }
	public boolean isNotFound() { return notFound; }
	public String getMessage() { return message; }
	public UserLicense getLicense() { return license; }
}
