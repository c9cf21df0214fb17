/*
 * Holds the application's release constants, which are built from the version reported by
 * Utils.getApplicationVersion and from a fixed build date. It also judges whether the build has
 * passed its allowed age of 365 days. Only one BuildIntegrityCheckJob is kept:
 * startIntegrityCheckJob creates it and stopIntegrityCheckJob wakes it.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.update.Version;
import com.raldefen.renrotix.internal.utils.Utils;

public class ReleaseInfo {

  public static final String RELEASE_TYPE = null;

  // Build date in yyyy-mm-dd format
  private static String BUILD_DATE = "2026-07-15";

  public static String BUILD_DATE_STRING = BUILD_DATE;

  // A string representing docs version
  public static String DOCS_VERSION = "232.0";

  public static final String APP_NAME = "Renrotix";
  public static final Version VERSION = new Version(Utils.getApplicationVersion());
  public static final String VERSION_STRING = VERSION.toString();
  public static final String SFDC_CLIENT_NAME = "Renrotix/" + VERSION_STRING;
  /**
   * With RELEASE_TYPE blank this equals the plain version string; otherwise the type follows it in
   * parentheses.
   */
  public static final String VERSION_STRING_DISPLAY =
      VERSION.toString() + (Dtils.isBlank(RELEASE_TYPE) ? "" : " (" + RELEASE_TYPE + ")");

  private static final int MAX_DAYS_AFTER_BUILD = 365;
  private static BuildIntegrityCheckJob integrityCheckJob;

  /**
   * Turns the build date string into a date-time, asks Utils.diffInDays for the day difference,
   * and compares it with the limit, so a result of 366 gives true and exactly 365 gives false.
   */
  public static boolean isBuildIntegrityFailed() {
    if (Utils.diffInDays(TypeUtils.toDateTime(BUILD_DATE)) > MAX_DAYS_AFTER_BUILD) {
      return true;
    }

    return false;
  }

  public static void startIntegrityCheckJob() {
    // The job is created and scheduled only on the first call. stopIntegrityCheckJob does not
    // clear the field, so calling this again after a stop schedules no new job.
    if (integrityCheckJob == null) {
      integrityCheckJob = new BuildIntegrityCheckJob();
      integrityCheckJob.schedule();
    }
  }

  public static void stopIntegrityCheckJob() {
    if (integrityCheckJob != null) {
      Dtils.runQuietly(() -> integrityCheckJob.wakeUp());
    }
  }
}
