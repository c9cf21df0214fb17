/*
 * Holds the settings for a looped run of an input file: how many runs, the delay before the first
 * run and between runs, whether to clear the console, capture history and continue on errors, how
 * many retries, whether and where to save logs, and notification settings. Every setter returns
 * this, so calls can be chained. The class is declared JsonSerializable. Fields start with
 * defaults, so a new instance can be used without calling any setter.
 */
package com.raldefen.renrotix.internal.apexlooper.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.DelaySettings;
import com.raldefen.dataloader.common.model.DataloadNotifications;

public class ApexLooperSettings implements JsonSerializable {

  private String inputFile;
  /**
   * Defaults to a single run. setLoopCount stores any int without a range check.
   */
  private int loopCount = 1;
  private int beforeRunDelay = 0;
  /**
   * Built eagerly, like notificationSettings, so the getter returns a non-null object unless a
   * setter later passes null.
   */
  private DelaySettings betweenRunDelaySettings = new DelaySettings();
  private boolean  clearConsole = true;
  private boolean captureHistory  = true;
  private boolean continueOnError = true;
  /**
   * This default of 1000 applies until setRetryAttempts is called.
   */
  private int retryAttempts = 1000;

  /**
   * saveLogs starts false and saveLogsDir starts null, so log saving is off by default.
   */
  private boolean saveLogs;
  private String saveLogsDir;
  private DataloadNotifications notificationSettings = new DataloadNotifications();

  public String getInputFile() {
    return inputFile;
  }
  public ApexLooperSettings setInputFile(String inputFile) {
    this.inputFile = inputFile;
    return this;
  }
  public int getLoopCount() {
    return loopCount;
  }
  public ApexLooperSettings setLoopCount(int times) {
    this.loopCount = times;
    return this;
  }
  public boolean isSaveLogs() {
    return saveLogs;
  }
  public ApexLooperSettings setSaveLogs(boolean saveLogs) {
    this.saveLogs = saveLogs;
    return this;
  }
  public String getSaveLogsDir() {
    return saveLogsDir;
  }
  public ApexLooperSettings setSaveLogsDir(String saveLogsDir) {
    this.saveLogsDir = saveLogsDir;
    return this;
  }
  public int getBeforeRunDelay() {
    return beforeRunDelay;
  }
  public ApexLooperSettings setBeforeRunDelay(int initialDelay) {
    this.beforeRunDelay = initialDelay;
    return this;
  }
  public boolean isClearConsole() {
    return clearConsole;
  }
  public ApexLooperSettings setClearConsole(boolean clearConsole) {
    this.clearConsole = clearConsole;
    return this;
  }
  public boolean isContinueOnError() {
    return continueOnError;
  }
  public ApexLooperSettings setContinueOnError(boolean continueOnError) {
    this.continueOnError = continueOnError;
    return this;
  }
  public DelaySettings getBetweenRunDelaySettings() {
    return betweenRunDelaySettings;
  }
  public ApexLooperSettings setBetweenRunDelaySettings(DelaySettings delaySettings) {
    this.betweenRunDelaySettings = delaySettings;
    return this;
  }
  public DataloadNotifications getNotificationSettings() {
    return notificationSettings;
  }
  public ApexLooperSettings setNotificationSettings(DataloadNotifications notificationSettings) {
    this.notificationSettings = notificationSettings;
    return this;
  }
  public boolean isCaptureHistory() {
    return captureHistory;
  }
  public ApexLooperSettings setCaptureHistory(boolean captureHistory) {
    this.captureHistory = captureHistory;
    return this;
  }
  public int getRetryAttempts() {
    return retryAttempts;
  }
  public ApexLooperSettings setRetryAttempts(int retryCount) {
    this.retryAttempts = retryCount;
    return this;
  }

}
