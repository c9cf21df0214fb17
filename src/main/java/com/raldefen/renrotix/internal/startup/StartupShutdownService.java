/*
 * Runs application startup checks and service initialization in a fixed order, and closes services
 * at shutdown. startup returns exit early if the Java version or install path check fails. If the
 * network check fails, it shows a dialog and continues only after that dialog closes. It then
 * initializes logging and licensing synchronously and starts two background jobs. Only when the
 * license status is ok does it run the master password, update and window steps and start the
 * project, scheduler and deployment services. shutdown starts the workspace save first, closes
 * services, waits up to 5 seconds for the save, and disposes UI resources last.
 */
package com.raldefen.renrotix.internal.startup;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.compare.DiffViewerService;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.FilesCleanupJob;
import com.raldefen.renrotix.internal.connection.SfdcRestConnection;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.deployments.DeploymentService;
import com.raldefen.renrotix.internal.editorfiles.EditorFilesService;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.license.InitStatus;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.logger.RenrotixLogger;
import com.raldefen.renrotix.internal.masterpassword.MasterPasswordService;
import com.raldefen.renrotix.internal.metadata.search.MetadataSearchService;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.scheduledjobs.ScheduledJobService;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.update.UpdateService;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.AppInfo;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;
import com.raldefen.renrotix.internal.workspace.ProjectService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.Application;
import com.raldefen.renrotix.ui.ApplicationWorkbenchWindowAdvisor;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Performs the application startup and shutdown operations
 */
public class StartupShutdownService {

	private static final RenrotixLogger logger = new RenrotixLogger(StartupShutdownService.class.getName());

	public static final StartupShutdownService INSTANCE = new StartupShutdownService();

	private StartupShutdownService() {
	}

	public InitStatus startup() {

		long st = System.currentTimeMillis();
		Dtils.setRaldefenTempDir(new File(WorkspaceManager.INSTANCE.getCommonTempDir()));

		// Check java version
		if (!checkJavaVersion()) {
			return InitStatus.exit;
		}

		if (!checkIfInstallPathIsCorrect()) {
			return InitStatus.exit;
		}

		// open() returns only once the dialog closes, or Exit App ends the process.
		if (!NetworkConnectionErrorDialog.isInternetConnectionAvailable()) {
			new NetworkConnectionErrorDialog(Utils.getMainShell()).open();
		}

		// Initialize logger and license check are blocking
		LoggerService.INSTANCE.init();

		// The status returned here decides whether the remaining initialization runs, and it is
		// also the method's result.
		InitStatus status = LicenseService.INSTANCE.init();

		// Warm up the SOQL parser in background
		Utils.runInJob("Initializing Soql Parser...", 10000, monitor -> {
			SfSqlUtils.parseSoql("select id from accoun");
		});

		// Clear the connection cache at startup
		Utils.runInJob("Clearing Connection Cache", true, monitor -> {
			ActionsManager.instance.clearPerSessionConnectionCache(monitor);
		});

		if (status == InitStatus.ok) {
			Utils.scheduleJob(new FilesCleanupJob());

			// Measured here, so the logged time leaves out the master password, update and later
			// steps.
			logger.info("Startup process took " + (System.currentTimeMillis() - st) + "ms");

			// A false result ends startup with exit, before the update check runs.
			boolean resp = MasterPasswordService.INSTANCE.init();

			if (!resp) {
				return InitStatus.exit;
			}

			UpdateService.INSTANCE.updateProduct();

			// Try to delete the log file
			Dtils.runQuietly(() -> Platform.getLogFileLocation().toFile().delete());

			Application.starting = false;
			ApplicationWorkbenchWindowAdvisor.setWindowTitle();

			// Start all the other services in background
			Utils.runInJob("Starting Projects...", monitor -> {
				ProjectService.instance.initProjects(monitor);
			});

			Utils.runInJob("Starting Scheduling Service...", monitor -> {
				ScheduledJobService.instance.startScheduler();
			});

			Utils.runInJob("Starting Deployment Service...", monitor -> {
				DeploymentService.instance.monitorPendingJobs();
			});
		}

		return status;
	}

	/**
	 * A null path passes. On macOS a path containing "apptranslocation", and on Windows one
	 * containing "program files", both matched case-insensitively, show a warning, open the setup
	 * docs and fail the check.
	 */
	private boolean checkIfInstallPathIsCorrect() {
		String appPath = AppInfo.INSTANCE.getAppPath();

		// Check if mac os installation is correct
		if (RuntimeInfo.INSTANCE.isMac() && (appPath != null) && appPath.toLowerCase().contains("apptranslocation")) {
			Utils.openWarning("Invalid Installation Path",
					"In Mac OS, Renrotix"
							+ ".app once extracted from archive, must be copied to another folder manually and started.\n\n"
							+ "Please read installation instructions at " + Urls.INSTANCE.getRenrotixDocsSetupUrl());

			Utils.openUrl(Urls.INSTANCE.getRenrotixDocsSetupUrl());
			return false;
		}

		// Check if windows installation is correct
		if (RuntimeInfo.INSTANCE.isWindows() && appPath != null && appPath.toLowerCase().contains("program files")) {
			Utils.openWarning("Invalid Installation Path",
					"Renrotix"
							+ " should be installed into a folder under your user directory.\n\n"
							+ "Please read installation instructions at " + Urls.INSTANCE.getRenrotixDocsSetupUrl());

			Utils.openUrl(Urls.INSTANCE.getRenrotixDocsSetupUrl());
			return false;
		}

		return true;
	}

	private boolean checkJavaVersion() {
		try {
			String javaVersion = System.getProperty("java.runtime.version");

			// A missing or blank version property passes the check.
			if (Dtils.isBlank(javaVersion)) {
				return true;
			}

			// Any "1.9" prefix passes. Otherwise the update number between "_" and "-" must be at
			// least 101. For example, "1.8.0_144-b01" gives 144 and passes, and "1.8.0_92-b14" gives 92
			// and fails. A version with no "_" gives an empty string, which falls back to 144 and
			// passes.
			if (javaVersion.startsWith("1.9")) {
				return true;
			}
			
			String update = StringUtils.substringAfter(javaVersion, "_");
			update = StringUtils.substringBefore(update, "-");

			// default to high enough number so that no problem
			if (Dtils.parseInt(update, 144) >= 101) {
				return true;
			}

			Utils.showInfo("Invalid Java Version",
					"The Java Software version [" + javaVersion + "] installed in your system is old.\n\n" + "Renrotix works with Java version [1.8 Update 101 or newer].\n\n" + "Please install latest version and try again.");				

			return false;
		} catch (Exception e) {
			LoggerService.INSTANCE.trackError("Error while checking java update version", e);
		}

		return true;
	}

	public void shutdown() {

		// Scheduled first with no delay, so the workspace save runs while the services below are
		// being closed.
		Job job = Utils.runInJob("Saving application workspace...", 0, monitor -> {
			logger.info("Saving application workspace...");
			Dtils.runQuietly(() -> ResourcesPlugin.getWorkspace().save(true, monitor));
		});

		// Stop all jobs that are running
		ScheduledJobService.instance.close();

		// Close resources that are required
		LoggerService.INSTANCE.close();

		DataloadService.INSTANCE.preShutdown();

		// Don't do these operations if already in restore mode
		if (!Application.RESTORE_IN_PROGRESS) {
			ExecutionHistoryService.INSTANCE.preShutdown();
			ConnectionService.INSTANCE.preShutdown();
			SettingsService.INSTANCE.preShutdown();
		}

		MetadataSearchService.instance.performShutdownCleanup();

		EventService.instance.close();

		SfdcRestConnection.close();

		DiffViewerService.instance.close();

		ReleaseInfo.stopIntegrityCheckJob();

		// Waits at most 5000 ms for the save; a timeout or failure here is ignored.
		Dtils.runQuietly(() -> job.join(5000, new NullProgressMonitor()));

		// Dispose all the images, colors and fonts we created
		UIResources.dispose();
	}
}
