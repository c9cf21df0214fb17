package com.raldefen.renrotix.internal.update;

import com.raldefen.renrotix.internal.settings.ManualProductUpdateDialog;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.Application;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry points for product updates. The version check itself is CheckForUpdatesJob, which asks the
 * product server; a refused or failed check is only logged there, so the app goes on as it is.
 */
public class UpdateService {
  public static final UpdateService INSTANCE = new UpdateService();

  /**
   * The automatic check waits this long after startup, so it does not compete with the window
   * opening.
   */
  private static final long STARTUP_CHECK_DELAY_MS = 10000;

  private final AtomicBoolean renrotixUpdateInProgress = new AtomicBoolean();

  private UpdateService() {
  }

  /**
   * Called once at startup: schedules the silent version check.
   */
  public void updateProduct() {
    new CheckForUpdatesJob(false).schedule(STARTUP_CHECK_DELAY_MS);
  }

  /**
   * Installs an update package the user already has on disk (with the updater jar that applies it).
   * The dialog checks the file; the update is applied when the workbench closes.
   */
  public void installManually() {
    if (isRenrotixUpdateInProgress()) {
      Utils.showInfo("Renrotix Update", "An update check is in progress. Please try again once it has finished.");
      return;
    }
    Utils.syncExec(() -> new ManualProductUpdateDialog(Utils.getMainShell()).open());
  }

  /**
   * The dataloader runs inside Renrotix, so it is updated with the product: the cached dataloader
   * jar path is forgotten and a product version check runs. A manual check reports "latest
   * version" too.
   */
  public void updateDataloader(boolean manualCheck) {
    UpdateUtils.clearCache();
    if (manualCheck) {
      Application.MANUAL_UPDATE_TRIGGERED = true;
    }
    Utils.scheduleJob(new CheckForUpdatesJob(manualCheck));
  }

  public boolean isRenrotixUpdateInProgress() {
    return renrotixUpdateInProgress.get();
  }

  public void startRenrotixUpdate() {
    renrotixUpdateInProgress.set(true);
  }

  public void finishRenrotixUpdate() {
    renrotixUpdateInProgress.set(false);
  }
}
