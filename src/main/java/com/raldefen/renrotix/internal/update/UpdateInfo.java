package com.raldefen.renrotix.internal.update;

import com.raldefen.license.common.update.CheckVersionResponse;

import java.io.File;

/**
 * What UpdateStarter needs to apply an update when the workbench closes: the version answer, the
 * local update package and updater jar, and whether the user installs it by hand.
 */
public class UpdateInfo {
  private CheckVersionResponse newVersion;
  private File updateFile;
  private File updaterFile;
  private boolean manual;

  public CheckVersionResponse getNewVersion() {
    return newVersion;
  }

  public void setNewVersion(CheckVersionResponse newVersion) {
    this.newVersion = newVersion;
  }

  public File getUpdateFile() {
    return updateFile;
  }

  public void setUpdateFile(File updateFile) {
    this.updateFile = updateFile;
  }

  public File getUpdaterFile() {
    return updaterFile;
  }

  public void setUpdaterFile(File updaterFile) {
    this.updaterFile = updaterFile;
  }

  public boolean isManual() {
    return manual;
  }

  public void setManual(boolean manual) {
    this.manual = manual;
  }

  @Override
  public String toString() {
    return "UpdateInfo [newVersion=" + (newVersion == null ? null : newVersion.getLatestVersion()) + ", updateFile="
        + updateFile + ", updaterFile=" + updaterFile + ", manual=" + manual + "]";
  }
}
