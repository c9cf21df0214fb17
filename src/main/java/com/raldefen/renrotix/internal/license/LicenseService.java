/*
 * Manages the application's license as one shared instance: it loads the license from the
 * workspace, checks and refreshes it against the license server, and decides which product edition
 * features run under. init() is the startup entry point; it discards unusable cached licenses,
 * then either obtains one through setupLicense or checks the cached one with verifyLicense, and
 * shows expiry reminders when the result is ok. The server calls for fetch, activate, trial and
 * convert-to-free all store their result through saveLicense, which writes or deletes the
 * workspace copy, empties the cached license and resets the reminder flags so the next getLicense
 * reloads from disk. The edition in use and the edition granted are cached separately.
 */
package com.raldefen.renrotix.internal.license;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.GetLicenseRequest;
import com.raldefen.license.common.license.LicenseResponse;
import com.raldefen.license.common.license.LicensedProduct;
import com.raldefen.license.common.license.NewLicenseRequest;
import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.common.widgets.RfeMessageAction;
import com.raldefen.renrotix.internal.license.model.NewLicense;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseService {
	private static final Logger logger = LoggerFactory.getLogger(LicenseService.class);
	
	/**
	 * The constructor is private, so every caller shares this instance and its cached state.
	 */
	public static final LicenseService INSTANCE = new LicenseService();

	private Urls urls = Urls.INSTANCE;
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	/**
	 * Filled on first use by getInstallationId and kept for the life of the process.
	 */
	private String installationId;
	/**
	 * Cached license; null means either not loaded yet or no license on disk, and getLicense
	 * retries the disk read while it is null.
	 */
	private RenrotixLicense license;
	/**
	 * Edition features run under, which may be a lower edition chosen in settings; cleared by
	 * clearCache and recomputed by getEdition.
	 */
	private ProductEdition effectiveEdition;
	/**
	 * Edition the license grants; set once by getActualEdition and not reset by clearCache.
	 */
	private ProductEdition actualEdition;

	private LicenseService() {
	}

	/**
	 * The fetch happens before the delete, so if fetching throws, the local file is left
	 * untouched. When the server reports not found, the license stays deleted and null is
	 * returned.
	 */
	public RenrotixLicense initLicenseFromServer() {
		LicenseResponse licenseResp = fetchLicenseFromServer();
		deleteLicense();
		if (!licenseResp.isNotFound())
			saveLicense(licenseResp);
		return getLicense();
	}
	
	private LicenseResponse fetchLicenseFromServer() {
		logger.info("Fetching license from server...");
		// The request carries only the installation id; the response body is mapped onto
		// LicenseResponse.
		LicenseResponse licenseResp = RestClient.INSTANCE.encryptedHttpPost(this.urls.getLicenseCheckUrl(),
				new GetLicenseRequest().setInstallationId(INSTANCE.getInstallationId()), LicenseResponse.class);
		return licenseResp;
	}

	/**
	 * A missing license is not cached, so each call reads the workspace again until a license file
	 * exists.
	 */
	public RenrotixLicense getLicense() {
		if (license == null) {
			UserLicense userLicense = workspace.getLicense();
			if (userLicense != null)
				license = new RenrotixLicense(userLicense);
		}
		return license;
	}

	public void clearCache() {
		license = null;
		effectiveEdition = null;
	}

	public InitStatus init() {
		try {
			getLicense();
			// A cached license not in the v2 form is dropped, which sends the flow to setupLicense
			// below.
			if (license != null && !this.license.isV2()) {
				deleteLicense();
			}
			// A license past its verification grace is dropped before any check, so it is never
			// used while the server cannot be reached.
			if(license != null && this.license.isNeedsVerificationWithGrace()) {
				deleteLicense();
			}
			// deleteLicense empties the license field, so this branch also catches both discards
			// above.
			if (license == null) {
				return setupLicense();
			} else {
				InitStatus verifyLicenseStatus = verifyLicense();
				// Reminders appear only on an ok result; restart and exit statuses skip them.
				if(verifyLicenseStatus == InitStatus.ok)
					showLicenseReminders();
				return verifyLicenseStatus;
			}
		} catch (Throwable e) {
			LoggerService.INSTANCE.error("Error while initializing/verifying License.", e);
			List<RfeMessageAction> actions = Dtils.listOf(
					new RfeMessageAction("Close", (v) -> true, true),
					new RfeMessageAction("Network Config", (v) -> {
						Preferences.openNetworkPreferencesPage();
						return false;
					}, false));
			Utils.showError("Error Initializing License",
					"Error while initializing/verifying the License. [" + e.getMessage()
							+ "]. System will exit now. Please restart the application. If issue persists, please contact us at support@vendor.example",
					e, actions);
			System.exit(-1);
		}
		return null;
	}
	
	/**
	 * Called from saveLicense, so each newly stored license can show each reminder again.
	 */
	public void clearLicenseReminders() {
		SettingsService.INSTANCE.setLicenseReminder1DaysShown(false);
		SettingsService.INSTANCE.setLicenseReminder7DaysShown(false);
		SettingsService.INSTANCE.setLicenseReminder15DaysShown(false);
		SettingsService.INSTANCE.setLicenseReminder30DaysShown(false);	
	}
		
	/**
	 * Only the band that contains expiryDays is checked, and each band shows once through its own
	 * settings flag. Example: at 10 days the 15-day band fires and sets its flag; a later start at
	 * 5 days falls in the 7-day band with a separate flag, so it fires too. Zero or negative days
	 * fall in the first band, more than 30 days shows nothing, and free licenses never get
	 * reminders.
	 */
	private void showLicenseReminders() {
		if(getLicense().isFree())
			return;
		
		int expiryDays = getLicense().getExpiryDays();
		String message = null;
		String productName = INSTANCE.getProductEditionName();
		String licenseType = getLicense().isTrial()?"Trial license":"license";
		if(expiryDays <= 1) {
			if(!SettingsService.INSTANCE.isLicenseReminder1DaysShown()) {
				SettingsService.INSTANCE.setLicenseReminder1DaysShown(true);
				message = Utils.format("Your {0} edition {1} is going to expire in less than a day", productName, licenseType);
			}
		} else if(expiryDays <= 7) {
			if(!SettingsService.INSTANCE.isLicenseReminder7DaysShown()) {
				SettingsService.INSTANCE.setLicenseReminder7DaysShown(true);
				// Trial licenses in the 7-day band get extra text about extending the trial by
				// confirming it.
				if(getLicense().isTrial()) {
					message = Utils.format(
							"Your {0} edition {1} is going to expire in about {2} days. If you registered for Trial in last couple of days, "
							+ "Trial will be extended after you confirm the Trial by clicking on the Confirm Trial in the email you received after registration.",
							productName, licenseType, expiryDays);
				} else {
					message = Utils.format("Your {0} edition {1} is going to expire in about {2} days", productName, licenseType, expiryDays);
				}
			}
		} else if(expiryDays <= 15) {
			if(!SettingsService.INSTANCE.isLicenseReminder15DaysShown()) {
				SettingsService.INSTANCE.setLicenseReminder15DaysShown(true);
				message = Utils.format("Your {0} edition {1} is going to expire in about {2} days", productName, licenseType, expiryDays);
			}
		} else if(expiryDays <= 30) {
			if(!SettingsService.INSTANCE.isLicenseReminder30DaysShown()) {
				SettingsService.INSTANCE.setLicenseReminder30DaysShown(true);
				message = Utils.format("Your {0} edition {1} is going to expire in about {2} days", productName, licenseType, expiryDays);
			}
		}
		
		// message stays null when the band's flag was already set or no band matched.
		if(Dtils.isNotBlank(message))
			new LicenseExpirationReminderDialog(Utils.getMainShell(), message).open();
	}

	/**
	 * Opens a closeable dialog; after it closes, restart or exit is carried out, and ok does
	 * nothing.
	 */
	public void viewLicense() {
		ManageLicenseDialog dialog = new ManageLicenseDialog(Utils.getMainShell(), true);
		dialog.open();
		
		InitStatus status = dialog.getInitStatus();
		if(status == InitStatus.restart) {
			Utils.restart();
		} else if (status == InitStatus.exit) {
			Utils.exitApp();
		}
	}

	/**
	 * Runs in two stages: when the license needs verification, the server is asked first, and if
	 * that call throws and the grace period has also passed, the license is deleted and set up
	 * again. The expiry check then runs.
	 */
	private InitStatus verifyLicense() {
		if (this.license.isNeedsVerification()) {
			boolean licenseRefreshed = false;
			try {
				LicenseResponse licenseResp = fetchLicenseFromServer();
				// When the server does find a license, setupLicense fetches and stores it again
				// and its status is returned.
				if (!licenseResp.isNotFound())
					return setupLicense();
				saveLicense(licenseResp);
				licenseRefreshed = true;
			} catch (Exception e) {
			}
			// licenseRefreshed stays false only when the server call threw; a license still within
			// grace then goes on to the expiry check.
			if (!licenseRefreshed && this.license.isNeedsVerificationWithGrace()) {
				deleteLicense();
				return setupLicense();
			}
		}

		// An expired license is reloaded from the server: no license leads to setupLicense, a
		// still-expired one to the expiry dialog, and a renewed one to ok.
		if (this.license.isExpired()) {
			this.initLicenseFromServer();
			if (this.license == null) {
				return setupLicense();
			} else {
				if (this.license.isExpired()) {
					return handleLicenseExpired();
				} else {
					return InitStatus.ok;
				}
			}
		} else {
			return InitStatus.ok;
		}
	}

	/**
	 * The dialog cannot be closed normally, and its recorded status becomes init's result.
	 */
	private InitStatus handleLicenseExpired() {
		ManageLicenseDialog dialog = new ManageLicenseDialog(Utils.getMainShell(), false);
		dialog.open();
		return dialog.getInitStatus();
	}

	/**
	 * Returns null on success, after storing the returned license; otherwise returns the server's
	 * message, which the dialog shows as an error.
	 */
	public String convertToFree(NewLicense model) {
		NewLicenseRequest req = new NewLicenseRequest();
		req.setInstallationId(getInstallationId());
		req.setFirstName(model.getFirstName());
		req.setLastName(model.getLastName());
		req.setEmail(model.getEmail());
		req.setCompany(model.getCompany());
		req.setVersion(ReleaseInfo.VERSION_STRING);
		req.setIp(LoggerService.INSTANCE.getUserIp());
		
		RuntimeInfo runtime = RuntimeInfo.INSTANCE;
		req.setOsType(runtime.getOsType().toString());
		req.setOsVersion(runtime.getOsVersion());
		req.setOsArch(runtime.getOsArch());

		LicenseResponse resp = RestClient.INSTANCE.encryptedHttpPost(urls.getConvertToFreeUrl(), req,
				LicenseResponse.class);
		if (resp.isValid()) {
			saveLicense(resp);
			return null;
		} else {
			return resp.getMessage();
		}
	}

	/**
	 * Always empties the cached license and resets reminder flags. A null response, or one without
	 * a license, deletes the local file instead of writing it.
	 */
	private void saveLicense(LicenseResponse resp) {
		if (resp != null && resp.getLicense() != null) {
			workspace.saveLicense(resp.getLicense());
		} else {
			deleteLicense();
		}
		license = null;
		clearLicenseReminders();
	}

	/**
	 * Three outcomes: a valid license gives ok, an expired one opens the expiry dialog, and none
	 * opens the registration dialog with activate and trial callbacks, after which restart is
	 * returned whatever the user chose.
	 */
	private InitStatus setupLicense() {
		saveLicense(fetchLicenseFromServer());
		// This local variable hides the field; getLicense fills the field as well.
		RenrotixLicense license = getLicense();
		if (license != null && !license.isExpired()) {
			return InitStatus.ok;
		} else if (license != null && license.isExpired()) {
			return handleLicenseExpired();
		} else {
			NewLicense newLicense = new NewLicense();
			RegisterLicenseOrTrialDialog dialog = new RegisterLicenseOrTrialDialog(Utils.getMainShell(), newLicense,
					() -> activateLicense(newLicense), () -> registerTrial(newLicense));
			dialog.open();
			return InitStatus.restart;
		}
	}

	/**
	 * Same result rule as convertToFree: null on success, otherwise the server's message.
	 */
	public String activateLicense(NewLicense model) {
		NewLicenseRequest req = new NewLicenseRequest()
				.setInstallationId(INSTANCE.getInstallationId())
				.setLicenseKey(model.getLicenseKey())
				.setActivationKey(model.getActivationKey())
				.setFirstName(model.getFirstName())
				.setLastName(model.getLastName())
				.setEmail(model.getEmail());		
		req.setVersion(ReleaseInfo.VERSION_STRING);
		req.setIp(LoggerService.INSTANCE.getUserIp());
		req.setLastName(model.getLastName()).setEmail(model.getEmail());
		
		RuntimeInfo runtime = RuntimeInfo.INSTANCE;
		req.setOsType(runtime.getOsType().toString());
		req.setOsVersion(runtime.getOsVersion());
		req.setOsArch(runtime.getOsArch());

		LicenseResponse resp = RestClient.INSTANCE.encryptedHttpPost(urls.getActivateLicenseUrl(), req,
				LicenseResponse.class);
		if (resp.isValid()) {
			saveLicense(resp);
			return null;
		} else {
			return resp.getMessage();
		}
	}

	/**
	 * Requests a trial for the renrotix product only; reached through the callback passed to the
	 * registration dialog.
	 */
	private String registerTrial(NewLicense model) {
		NewLicenseRequest req = new NewLicenseRequest();
		req.setInstallationId(INSTANCE.getInstallationId());
		req.setFirstName(model.getFirstName());
		req.setLastName(model.getLastName());
		req.setCompany(model.getCompany());
		req.setEmail(model.getEmail());
		// The same shared installation id ties the trial to this installation.
		req.setProducts(Dtils.listOf(Product.renrotix));
		req.setVersion(ReleaseInfo.VERSION_STRING);
		req.setIp(LoggerService.INSTANCE.getUserIp());
		
		RuntimeInfo runtime = RuntimeInfo.INSTANCE;
		req.setOsType(runtime.getOsType().toString());
		req.setOsVersion(runtime.getOsVersion());
		req.setOsArch(runtime.getOsArch());

		LicenseResponse resp = RestClient.INSTANCE.encryptedHttpPost(urls.getRegisterForTrialUrl(), req,
				LicenseResponse.class);
		if (resp.isValid()) {
			saveLicense(resp);
			return null;
		} else {
			return resp.getMessage();
		}
	}

	/**
	 * deleteQuietly does not throw on failure, and the cache is emptied even when no file exists.
	 */
	public void deleteLicense() {
		File file = new File(workspace.getLicenseFile());
		if (file.exists()) {
			logger.info("Deleting License...");
			FileUtils.deleteQuietly(file);
		}
		clearCache();
	}

	public String getLicenseKey() {
		RenrotixLicense license = getLicense();
		return license == null ? null : license.getLicenseKey();
	}

	public String getInstallationId() {
		if (installationId == null) {
			installationId = IdGenerator.getInstallationId();
		}
		return installationId;
	}

	/**
	 * Only deletes; because no license remains, the next init fetches a fresh one from the server.
	 */
	public void refreshLicense() {
		deleteLicense();
	}

	/**
	 * Reads the field rather than calling getLicense, so it is false until a license has been
	 * loaded.
	 */
	public boolean isTrial() {
		if (license != null && license.isTrial())
			return true;
		return false;
	}

	/**
	 * Returns true when no license is loaded; ManageLicenseDialog uses this to decide whether to
	 * offer Continue for Today.
	 */
	public boolean isExpiredAfterGrace() {
		if (license != null && !license.isExpredAfterGrace())
			return false;
		return true;
	}

	/**
	 * If computing the edition throws, the bare product name is returned.
	 */
	public String getProductEditionName() {
		try {
			return "Renrotix " + getEdition().getName();
		} catch (Exception e) {
			return "Renrotix";
		}
	}

	/**
	 * Sets the edition directly, without the emulatable check that getEdition applies; it holds
	 * until clearCache.
	 */
	public void setEdition(ProductEdition licensedEdition) {
		this.effectiveEdition = licensedEdition;
	}

	/**
	 * Returns the actual edition and every lower one, with keys and values both the edition's enum
	 * name. Example: professional yields professional, essential and free. Any other edition
	 * yields an empty map.
	 */
	public Map<String, String> getEmulatableEditions() {
		Map<String, String> editions = new HashMap<String, String>();
		ProductEdition edition = getActualEdition();
		if (edition == ProductEdition.enterprise) {
			editions.put("enterprise", "enterprise");
			editions.put("professional", "professional");
			editions.put("essential", "essential");
			editions.put("free", "free");
		}
		if (edition == ProductEdition.professional) {
			editions.put("professional", "professional");
			editions.put("essential", "essential");
			editions.put("free", "free");
		}
		if (edition == ProductEdition.essential) {
			editions.put("essential", "essential");
			editions.put("free", "free");
		}
		if (edition == ProductEdition.free) {
			editions.put("free", "free");
		}
		return editions;
	}

	public ProductEdition getEdition() {
		if (effectiveEdition == null) {
			// A missing or unknown setting makes valueOf throw, which tryOf turns into null, so
			// the actual edition is used.
			ProductEdition edition = Dtils.tryOf(()->ProductEdition.valueOf(SettingsService.INSTANCE.getProductEdition())).orElse(null);

			if (edition == null)
				effectiveEdition = getActualEdition();
			else {
				// A chosen edition above the licensed one is ignored. Example: actual essential
				// with setting enterprise gives essential.
				Map<String, String> emulatableEditions = getEmulatableEditions();
				if (emulatableEditions.containsKey(edition.name())) {
					effectiveEdition = edition;
				} else {
					effectiveEdition = getActualEdition();
				}
			}
		}
		return effectiveEdition;
	}

	/**
	 * Trials count as enterprise. With no license, free is returned without caching, so a license
	 * saved later is still seen. Otherwise any renrotix or realforce product decides, and free is
	 * used if there is none.
	 */
	public ProductEdition getActualEdition() {
		if (actualEdition == null) {
			RenrotixLicense license = getLicense();
			if (license == null)
				return ProductEdition.free;

			if (license.isTrial()) {
				actualEdition = ProductEdition.enterprise;
			} else {
				// findAny does not promise which entry wins when both products are present.
				LicensedProduct licensedProduct = license.getProducts().stream().filter(
						(LicensedProduct prod) -> (prod.product == Product.renrotix || prod.product == Product.realforce))
						.findAny().orElse(null);
				actualEdition = (licensedProduct == null ? ProductEdition.free : licensedProduct.edition);
			}
		}

		return actualEdition;
	}

	/**
	 * Any failure counts as free, so paid features stay off.
	 */
	public boolean isFree() {
		try {
			return (getEdition() == ProductEdition.free);
		} catch (Exception e) {
			logger.warn("Exception while getting details of license if it is free.", e);
			return true;
		}
	}

	public boolean isPaid() {
		return !isFree();
	}
	
	/**
	 * Without a license, the title is just the product and version. Otherwise it adds the edition
	 * name, a trial marker and the activated user's name with the company, using Self when the
	 * company is blank. On error it logs and keeps whatever title was built so far.
	 */
	public String getWindowTitle() {
		String title = "Renrotix " + ReleaseInfo.VERSION_STRING_DISPLAY;
		if(getLicense()== null) {
			return title;
		}
		
		try {
			title = INSTANCE.getProductEditionName() + " " + ReleaseInfo.VERSION_STRING_DISPLAY + (INSTANCE.isTrial()?" (Trial)":"");
			UserLicenseContact activatedTo = getLicense().getActivatedTo();
			UserLicenseContact licensedTo = getLicense().getLicensedTo();
			if (activatedTo != null) {
				// Names come from activatedTo, while the company comes from licensedTo.
				title = title + " - " + activatedTo.firstName + " " + activatedTo.lastName + "@" +  Dtils.firstNotBlank(licensedTo.company, "Self");
			}
		} catch (Exception e) {
			logger.error("Error getting window title", e);
		}
		return title;
	}
}
