package com.raldefen.license.common.license;

import com.raldefen.common.core.json.JsonSerializable;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The license as issued by the license server and stored in the workspace. A null date means
 * "never" for the end dates and "now" for the verify dates (see RenrotixLicense).
 */
public class UserLicense implements JsonSerializable {
	public String licenseKey;
	public String licenseVersion;
	public LicenseType licenseType;
	public List<LicensedProduct> products = new ArrayList<>();
	public UserLicenseContact licensedTo;
	public UserLicenseContact activatedTo;
	public ZonedDateTime endAt;
	public ZonedDateTime endAtWithGrace;
	public ZonedDateTime verifyAt;
	public ZonedDateTime verifyAtWithGrace;
	public ZonedDateTime renewsAt;
	public String message;
}
