/*
 * Holds application identity constants, build stamps and a build-age check. Static fields are
 * initialized in declaration order, so the version object is read from Utils before the strings
 * derived from it. A background integrity check job is created and scheduled at most once, through
 * startIntegrityCheckJob.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.update.Version;
import com.raldefen.renrotix.internal.utils.Utils;

public class ReleaseInfo {
    public static final String RELEASE_TYPE = null;

    private static String BUILD_DATE = "2024-10-12";

    /**
     * Copies the value at class initialization; assigning BUILD_DATE later does not change it.
     */
    public static String BUILD_DATE_STRING = BUILD_DATE;

    public static String DOCS_VERSION = "232.0";

    //Specifies the name of the app.
    public static final String APP_NAME = "Renrotix";

    /**
     * Utils.getApplicationVersion() runs once, when the class is first initialized.
     */
    public static final Version VERSION = new Version(Utils.getApplicationVersion());

    public static final String VERSION_STRING = VERSION.toString();

    public static final String SFDC_CLIENT_NAME = "Renrotix/" + VERSION_STRING;

    /**
     * When RELEASE_TYPE is blank this equals VERSION_STRING; otherwise the type is appended in
     * parentheses, so a type of beta adds " (beta)".
     */
    public static final String VERSION_STRING_DISPLAY = VERSION.toString() + (Dtils.isBlank(RELEASE_TYPE) ? "" : (" (" + RELEASE_TYPE + ")"));

    private static final int MAX_DAYS_AFTER_BUILD = 365;

    private static BuildIntegrityCheckJob integrityCheckJob;

    /**
     * True when the day difference from the build date exceeds MAX_DAYS_AFTER_BUILD: 366 gives
     * true and 365 gives false.
     */
    public static boolean isBuildIntegrityFailed() {
        long diffInDays = Utils.diffInDays(TypeUtils.toDateTime(BUILD_DATE));

        if (diffInDays > MAX_DAYS_AFTER_BUILD) {
            return true;
        }

        return false;
    }

    /**
     * The null check keeps repeated calls from scheduling a second job.
     */
    public static void startIntegrityCheckJob() {
        if (integrityCheckJob == null) {
            integrityCheckJob = new BuildIntegrityCheckJob();
            integrityCheckJob.schedule();
        }
    }

    public static void stopIntegrityCheckJob() {
        if (integrityCheckJob != null) {
            // The field is not cleared, so a later start call does not schedule a new job.
            Dtils.runQuietly(() -> integrityCheckJob.wakeUp());
        }
    }
}
