/*
 * Starts an update in two phases that share the static info field. initUpdate stores the
 * UpdateInfo and closes the workbench on the UI thread. startUpdate later reads that info. For a
 * manual install it opens the folder that holds the update file; otherwise it writes a JSON
 * request file and launches the updater JAR in a separate JVM. initUpdate must come first: without
 * stored info, startUpdate returns without doing anything.
 */
package com.raldefen.renrotix.internal.update;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.RenrotixUpdateRequest;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.AppInfo;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.Application;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.preferences.ProxyProvider;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateStarter {
  private static final Logger logger = LoggerFactory.getLogger(UpdateStarter.class.getName());
  /**
   * Stays null until initUpdate runs, and null means no update is pending.
   */
  private static UpdateInfo info;

  public static void initUpdate(UpdateInfo info) {
    UpdateStarter.info = info;
    // The flag is raised before the workbench closes, so it is already set while shutdown runs.
    Application.UPDATE_INPROGRESS_DO_NOT_PROMPT = true;
    // Callers such as the update job run off the UI thread, so the close is marshalled with
    // syncExec.
    Utils.syncExec(() -> Utils.getWorkbench().close());
  }

  public static void startUpdate() {
    if (info == null) return;
    logger.info("Starting the product update with " + info);
    try {
      if (info.isManual()) {
        // For a "file:" update URL, this opens the folder of the local file, not the download
        // directory.
        Utils.openFolder(info.getUpdateFile().getParent());
      } else {
        startUpdater(info);
      }
    } catch (Exception e) {
      // Failures are logged at info level and swallowed, so the caller gets no signal.
      logger.info("Error starting the product update with " + info, e);
    }
  }

  private static void startUpdater(UpdateInfo info) throws IOException {
    // Gathers everything the separate updater process needs, since it only receives the path of
    // the request file.
    RenrotixUpdateRequest req = new RenrotixUpdateRequest();
    req.setAppPath(AppInfo.INSTANCE.getAppPath());
    req.setInstallationId(LicenseService.INSTANCE.getInstallationId());
    req.setLicenseKey(LicenseService.INSTANCE.getLicenseKey());
    req.setScriptsDownloadUrl(info.getNewVersion().getScriptsDownloadUrl());
    req.setUpdateFile(Dtils.getAbsolutePath(info.getUpdateFile()));
    req.setUpdateType(info.getNewVersion().getUpdateType());
    req.setErrorUploadUrl(Urls.INSTANCE.getErrorUploadUrl());
    req.setCurrentVersion(ReleaseInfo.VERSION_STRING);
    req.setNewVersion(info.getNewVersion().getLatestVersion());
    req.setErrorSimulationCode(SettingsService.INSTANCE.getUpdateErrorSimulationCode());

    // A failed proxy lookup is logged and ignored, and the request is then sent without network
    // settings. A null config is also simply left unset.
    try {
      NetworkConfig proxyInfo = ProxyProvider.INSTANCE.getProxyInfo();
      if (proxyInfo != null) {
        proxyInfo.setIgnoreCertErrors(Preferences.isIgnoreCertErrors());
        req.setNetworkConfig(proxyInfo);
      }
    } catch (Exception e) {
      Utils.logException(e);
    }

    // Fixed file name in the download directory, so each run overwrites the previous request.
    File tempFile = new File(WorkspaceManager.INSTANCE.getUpdateDownloadDir() + "/updates-request.json");
    JsonMapper.INSTANCE.toJson(tempFile, req);

    // Uses the java launcher of the running runtime and passes the request file as the only
    // argument. The working directory is the user's home. The process is started and not waited
    // on.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
        info.getUpdaterFile().getAbsolutePath(), tempFile.getAbsolutePath());
    File userHome = new File(System.getProperty("user.home"));
    pb.directory(userHome);
    logger.info("Starting the updater using command " + pb.command() + " with working dir " + userHome);
    pb.start();
  }
}
