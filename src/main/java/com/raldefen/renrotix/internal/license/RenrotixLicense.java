/*
 * Wraps a non-null UserLicense and answers questions about it: which license type it is, whether
 * its end or verification date has passed (with or without grace), and how many days remain. The
 * time checks compare against the current clock on each call, so their results change over time.
 * The getters pass the wrapped values through.
 */
package com.raldefen.renrotix.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.LicenseType;
import com.raldefen.license.common.license.LicensedProduct;
import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.license.common.license.UserLicenseContact;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

public class RenrotixLicense {

	private final UserLicense userLicense;

	public RenrotixLicense(UserLicense userLicense) {
		Dtils.checkNotNull("User License cannot be null", userLicense);
		this.userLicense = userLicense;
	}

	public boolean isTrial() {
		// A null type counts as none of trial, subscription or demo; isFree treats it as free
		// instead.
		if (userLicense.licenseType == null)
			return false;
		if (userLicense.licenseType == LicenseType.trial)
			return true;

		return false;
	}

	public boolean isExpired() {
		// No end date means the license never expires.
		if (userLicense.endAt == null)
			return false;

		if (userLicense.endAt.isBefore(ZonedDateTime.now()))
			return true;

		return false;
	}

	public boolean isSubscription() {
		if (userLicense.licenseType == null)
			return false;

		if (userLicense.licenseType == LicenseType.subscription)
			return true;

		return false;
	}

	public boolean isDemo() {
		if (userLicense.licenseType == null)
			return false;

		if (userLicense.licenseType == LicenseType.demo)
			return true;

		return false;
	}

	public boolean isFree() {
		if (userLicense.licenseType == null || userLicense.licenseType == LicenseType.free)
			return true;

		return false;
	}

	public boolean isExpredAfterGrace() {
		// The grace end date is used when it is set, otherwise the plain end date. For example, an
		// end date of yesterday with a grace end next week still returns false.
		ZonedDateTime effectiveEndAt = (ZonedDateTime) Dtils.firstNotNull(userLicense.endAtWithGrace, userLicense.endAt);

		if (effectiveEndAt == null)
			return false;

		return effectiveEndAt.isBefore(ZonedDateTime.now());
	}

	public boolean isNeedsVerificationWithGrace() {
		ZonedDateTime effectiveVerifyAt = (ZonedDateTime) Dtils.firstNotNull(userLicense.verifyAtWithGrace, userLicense.verifyAt);

		// Unlike the expiry checks, a missing date means verification is due.
		if (effectiveVerifyAt == null)
			return true;

		return effectiveVerifyAt.isBefore(ZonedDateTime.now());
	}

	public boolean isNeedsVerification() {
		if (userLicense.verifyAt == null)
			return true;

		return userLicense.verifyAt.isBefore(ZonedDateTime.now());
	}

	public int getExpiryDays() {
		// No end date returns Integer.MAX_VALUE.
		if (userLicense.endAt == null)
			return Integer.MAX_VALUE;

		ZonedDateTime expiryDate = userLicense.endAt;

		// Counts days from today's date to the date part of the end date in its own zone. For
		// example, today the 10th and an end on the 15th gives 5, and a past end gives a negative
		// count.
		long days = ChronoUnit.DAYS.between(LocalDate.now(), expiryDate);

		return (int) days;
	}

	public boolean isV2() {
		// Case-insensitive; a null version gives false.
		return "v2".equalsIgnoreCase(userLicense.licenseVersion);
	}

	public String getLicenseKey() {
		return userLicense.licenseKey;
	}

	/**
	 * Rewrites realforce entries as renrotix on the product objects held by userLicense itself, so
	 * later reads of those objects also see renrotix.
	 */
	public List<LicensedProduct> getProducts() {
		//Handle the legacy Realforce
		return userLicense.products.stream().map(prd -> {
			// The products list must not be null. A new list is built on each call, but its
			// elements are the original objects.
			if (prd.product == Product.realforce)
				prd.product = Product.renrotix;
			return prd;
		}).collect(Collectors.toList());
	}

	public UserLicenseContact getActivatedTo() {
		return userLicense.activatedTo;
	}

	public ZonedDateTime getRenewsAt() {
		return userLicense.renewsAt;
	}

	public ZonedDateTime getEndAt() {
		return userLicense.endAt;
	}

	public UserLicenseContact getLicensedTo() {
		return userLicense.licensedTo;
	}

	public LicenseType getLicenseType() {
		return userLicense.licenseType;
	}

	public String getMessage() {
		return userLicense.message;
	}
}
