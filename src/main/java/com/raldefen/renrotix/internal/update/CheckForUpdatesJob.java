/*
 * Background job that asks the update server whether a newer version exists and acts on the
 * answer. It returns early when an automatic run finds that a manual check was already triggered,
 * or when UpdateService reports an update in progress. Otherwise it marks an update as started and
 * posts installation, license, OS and version details. It then schedules RenrotixUpdateJob, opens
 * NewVersionDialog, or, for a manual check only, reports that the app is current. The started mark
 * is released in finally even when the request fails.
 */
package com.raldefen.renrotix.internal.update;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.update.CheckVersionRequest;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.logger.RenrotixLogger;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.Application;
import com.raldefen.renrotix.ui.preferences.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CheckForUpdatesJob extends Job {
    private static final RenrotixLogger logger = new RenrotixLogger(CheckForUpdatesJob.class.getName());
    /**
     * True when the user asked for this check, false for an automatic run.
     */
    private boolean manualCheck = false;

    public CheckForUpdatesJob(boolean manualCheck) {
        super("Checking if latest version is available...");
        this.manualCheck = manualCheck;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // Automatic runs defer to a manual check once one has been triggered; manual runs ignore
        // this flag.
        if ( !manualCheck && Application.MANUAL_UPDATE_TRIGGERED) {
            logger.info("Manual update check triggred so not continuing with automated version check");
            return Status.OK_STATUS;
        }
        
        LicenseService licenseService = LicenseService.INSTANCE;
        
        // This return comes before the try, so finally does not run and the in-progress mark held
        // by the other run is left alone.
        if (UpdateService.INSTANCE.isRenrotixUpdateInProgress()) {
            logger.info("Renrotix update is already in progress so terminating this update check");
            return Status.OK_STATUS;
        }
        
        try {
            // Marked inside the try so that finishRenrotixUpdate runs even if marking or the
            // request throws.
            UpdateService.INSTANCE.startRenrotixUpdate();

            CheckVersionRequest request = new CheckVersionRequest()
                .setInstallationId(licenseService.getInstallationId())
                .setLicenseKey(licenseService.getLicenseKey())
                .setOs(RuntimeInfo.INSTANCE.getOsType().toString())
                .setOsArch(RuntimeInfo.INSTANCE.getOsArch())
                .setOsVersion(RuntimeInfo.INSTANCE.getOsVersion())
                .setVersion(ReleaseInfo.VERSION_STRING)
                .setProduct(Product.renrotix);
            // The request goes to the check-version URL as an encrypted POST, and the reply is
            // read into a CheckVersionResponse.
            CheckVersionResponse checkResponse = RestClient.INSTANCE.encryptedHttpPost(Urls.INSTANCE.getCheckVersionUrl(),
                request, CheckVersionResponse.class);

            if (checkResponse.isAvailable()) {
                ReleaseInfo.startIntegrityCheckJob();

                // Auto-download needs both the preference and a non-blank download URL; if either
                // is missing, the user decides through NewVersionDialog.
                if (Preferences.isAutoDownloadUpdates() && StringUtils.isNotBlank(checkResponse.getUpdateDownloadUrl())) {
                    Utils.scheduleJob(new RenrotixUpdateJob(checkResponse));
                }
                else {
                    // Jobs run on a worker thread, so the dialog is opened through Utils.syncExec.
                    Utils.syncExec(() -> new NewVersionDialog(Utils.getMainShell(), checkResponse).open());
                }
            }
            else if (manualCheck) {
                // Only a manual check reports that no update exists; automatic checks stay silent.
                Utils.showInfo("Renrotix Update Status", "You are running the latest version (" + ReleaseInfo.VERSION_STRING + ") of Renrotix!");
            }

            // The check date is recorded only after the request and its handling succeed, because
            // an exception skips this line.
            SettingsService.INSTANCE.setLastVersionCheckDate();
        }
        catch (Exception e) {
            // Failures are only logged, and the job still returns OK.
            Utils.logException(e);
        }
        finally {
            UpdateService.INSTANCE.finishRenrotixUpdate();
        }

        return Status.OK_STATUS;
    }
}
