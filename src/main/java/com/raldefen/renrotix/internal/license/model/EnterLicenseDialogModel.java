/*
 * Holds the state of a license-entry dialog on top of the inherited key and contact fields:
 * whether a license is selected, whether trials have expired, the trial end date and whether an
 * existing license is being changed. The installation id is read once from the license service at
 * construction and has no setter, so it stays fixed for the model's life.
 */
package com.raldefen.renrotix.internal.license.model;

import com.raldefen.renrotix.internal.license.LicenseService;

import java.time.LocalDate;

public class EnterLicenseDialogModel extends NewLicense {

	private boolean licenseSelected;
	private boolean trailsExpired;
	private String installationId;
	private LocalDate trialExpiresOn;
	private boolean changeLicenseMode;

	/**
	 * The id is read eagerly here, so the license service singleton must be usable before any
	 * dialog model is created.
	 */
	public EnterLicenseDialogModel() {
		this.installationId = LicenseService.INSTANCE.getInstallationId();
	}


	public boolean isLicenseSelected() {
		return licenseSelected;
	}

	public EnterLicenseDialogModel setLicenseSelected(boolean licenseSelected) {
		this.licenseSelected = licenseSelected;
		return this;
	}

	public boolean isTrailsExpired() {
		return trailsExpired;
	}

	public EnterLicenseDialogModel setTrailsExpired(boolean trailsExpired) {
		this.trailsExpired = trailsExpired;
		return this;
	}


	public String getInstallationId() {
		return installationId;
	}


	public LocalDate getTrialExpiresOn() {
		return trialExpiresOn;
	}


	public EnterLicenseDialogModel setTrialExpiresOn(LocalDate trialExpiresOn) {
		this.trialExpiresOn = trialExpiresOn;
		return this;
	}


	public boolean isChangeLicenseMode() {
		return changeLicenseMode;
	}


	/**
	 * Unlike the other setters this one returns nothing, so it cannot be part of a chained call.
	 */
	public void setChangeLicenseMode(boolean changeLicenseMode) {
		this.changeLicenseMode = changeLicenseMode;
	}

}
