/*
 * Runs in the background to fetch an update package and its updater, ask the user whether to
 * install, and pass both files on to UpdateStarter. For each file, a URL that starts with "file:"
 * is used in place as a local file. Any other URL is downloaded through RestClient into the
 * workspace update directory, which is emptied first. The manual-install flag is worked out once
 * and then goes both to the confirmation dialog and into UpdateInfo. Any exception is rethrown as
 * a SystemException, not returned as an error status.
 */
package com.raldefen.renrotix.internal.update;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.renrotix.internal.logger.RenrotixLogger;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class RenrotixUpdateJob extends Job {
  private static final RenrotixLogger logger = new RenrotixLogger(RenrotixUpdateJob.class.getName());

  /**
   * Version-check response that supplies both download URLs, the target version and whether a
   * manual install is required.
   */
  private CheckVersionResponse newVersion;

  public RenrotixUpdateJob(CheckVersionResponse newVersion) {
    // The job name reads newVersion, so a null response fails here with a NullPointerException.
    super("Downloading the update " + newVersion.getLatestVersion());
    this.newVersion = newVersion;
  }

  protected IStatus run(IProgressMonitor monitor) {
    try {
      String downloadDir = WorkspaceManager.INSTANCE.getUpdateDownloadDir();
      // Both downloads land in this directory, so it is emptied before either one starts.
      Dtils.emptyDirQuietly(downloadDir);
      // The update is fetched before the updater. If either throws, the dialog is never shown.
      File updateFile = downloadUpdate(downloadDir);
      File updaterFile = downloadUpdater(downloadDir);

      // A lambda cannot assign a local variable, so the holder object carries the answer out.
      // syncExec waits for the UI runnable to finish, so the check after it sees the final value.
      AtomicBoolean confirmed = new AtomicBoolean(false);
      // Manual if either source asks for it. For example, preference false and response
      // manualInstall true gives manual.
      boolean manualInstallUpdates = Preferences.isManuallyInstallUpdates() || newVersion.isManualInstall();
      Utils.syncExec(() -> {
        ConfirmInstallDialog dialog = new ConfirmInstallDialog(Utils.getMainShell(), manualInstallUpdates);
        if (Utils.isOk(dialog.open())) {
          confirmed.set(true);
        }
      });
      // Cancelling leaves the downloaded files in place and still reports OK.
      if (!confirmed.get()) return Status.OK_STATUS;

      UpdateInfo info = new UpdateInfo();
      info.setNewVersion(newVersion);
      info.setUpdateFile(updateFile);
      info.setUpdaterFile(updaterFile);
      info.setManual(manualInstallUpdates);
      // initUpdate closes the workbench. The install itself starts later, from
      // UpdateStarter.startUpdate.
      UpdateStarter.initUpdate(info);
    } catch (Exception e) {
      throw new SystemException("Exception while updating Renrotix " + e.getMessage(), e);
    }

    return Status.OK_STATUS;
  }

  private File downloadUpdater(String downloadDir) throws IOException {
    // A local file is not copied. The normalized path is returned as is, so this file lives
    // outside the download directory.
    if (newVersion.getUpdaterDownloadUrl().startsWith("file:")) {
      String fileToCopy = Dtils.normalizeFilePath(newVersion.getUpdaterDownloadUrl());
      logger.info("Using local updater file " + fileToCopy);
      return new File(fileToCopy);
    }

    // The saved name is the last segment of the URL, so ".../x/updater.jar" becomes
    // downloadDir/updater.jar.
    File updaterFile = new File(downloadDir, new File(newVersion.getUpdaterDownloadUrl()).getName());
    long st = System.currentTimeMillis();
    logger.info("Downloading the updater to " + updaterFile.toString());
    // A file left over with the same name is removed before saving. The result of delete is
    // ignored.
    if (updaterFile.exists()) {
      updaterFile.delete();
    }

    RestClient.INSTANCE.downloadAndSave(newVersion.getUpdaterDownloadUrl(), updaterFile.toString());
    // Logs the elapsed time in milliseconds.
    logger.info("Downloaded the updater file in " + (System.currentTimeMillis() - st));
    return updaterFile;
  }

  private File downloadUpdate(String downloadDir) throws IOException {
    if (newVersion.getUpdateDownloadUrl().startsWith("file:")) {
      String fileToCopy = Dtils.normalizeFilePath(newVersion.getUpdateDownloadUrl());
      logger.info("Using local update file " + fileToCopy);
      return new File(fileToCopy);
    }

    // Same naming, deletion and timing steps as the updater download, applied to the update URL.
    File updateFile = new File(downloadDir, new File(newVersion.getUpdateDownloadUrl()).getName());
    long st = System.currentTimeMillis();
    logger.info("Downloading the update to " + updateFile.toString());
    if (updateFile.exists()) {
      updateFile.delete();
    }

    RestClient.INSTANCE.downloadAndSave(newVersion.getUpdateDownloadUrl(), updateFile.toString());
    logger.info("Downloaded the update file in " + (System.currentTimeMillis() - st));
    return updateFile;
  }
}
