/*
 * Static helpers for the dataloader. They rename files and resolve paths, replace date and time
 * placeholders using UTC, and log processing progress at a threshold. They also split format
 * lists, retry Salesforce API calls with backoff and escape values for SOQL. callWithRetry uses
 * isRetry to decide which failures are worth another attempt. Retrying is recursive, with the
 * attempt count passed down each time.
 */
package com.raldefen.dataloader.utils;

import com.raldefen.common.core.utils.CheckedSupplier;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.dao.model.Batch;
import com.google.common.base.Throwables;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataloaderUtils {

    private static final Logger logger =
            LoggerFactory.getLogger("com.raldefen.dataloader.utils.DataloaderUtils");

    /**
     * The formatters are pinned to UTC, so the path stamps do not depend on the host time zone.
     */
    public static final DateTimeFormatter PATH_DATETIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.of("Z"));

    private static final DateTimeFormatter PATH_DATE_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.of("Z"));

    private static final DateTimeFormatter PATH_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("HHmmss").withZone(ZoneId.of("Z"));

    private static final int MAX_ATTEMPTS = 10;

    /**
     * "data.csv" with "_err" becomes "data_err.csv". A name with no extension, such as "data",
     * becomes "data_err.", because the extension is empty but the dot is still added.
     */
    public static String addSuffixToFileName(String fileName, String suffix) {
        String validFileName = FilenameUtils.removeExtension(fileName) + suffix + "."
                + FilenameUtils.getExtension(fileName);

        return validFileName;
    }

    public static String getAbsolutePath(String file) {
        return new File(file).getAbsolutePath();
    }

    public static String replacePathVars(String path) {
        if (path == null) {
            return null;
        }

        // Each placeholder reads the clock on its own, and replace substitutes every occurrence of
        // that placeholder.
        path = path.replace("${date}", PATH_DATE_FORMATTER.format(ZonedDateTime.now()));
        path = path.replace("${time}", PATH_TIME_FORMATTER.format(ZonedDateTime.now()));
        path = path.replace("${datetime}", PATH_DATETIME_FORMATTER.format(ZonedDateTime.now()));

        return path;
    }

    public static File writeToTempJsonFile(String content) {
        return Dtils.writeTempFile(content, "json");
    }


    public static void updateStats(ProcessingStats stats, Batch batch, boolean forceLog) {
        stats.updateStatus(batch.size(), batch.getSuccessCount(), batch.getErrorCount(),
                batch.getNotProcessedCount());

        // The threshold is the larger of 5000 and 1% of the total. For 1,000,000 records it is
        // 10000; for 200,000 it is 5000.
        int threshold = Math.max(5000, stats.getTotal() / 100);

        // A log line appears only when done is an exact multiple of the threshold. For example,
        // with a threshold of 5000, done of 10000 logs but 10250 does not, unless forceLog is set.
        if (forceLog || (stats.getDone() % threshold) == 0) {
            logger.info(stats.toString());
        }

    }

    public static List<String> getFieldFormats(String formatsString) {
        if (StringUtils.isBlank(formatsString)) {
            // A blank input gives a new, growable list. Otherwise the Arrays.asList result has a
            // fixed size.
            return new ArrayList<>();
        }

        // Only the whole string is trimmed: " a | b " splits into "a " and " b".
        return Arrays.asList(formatsString.trim().split("\\|"));
    }

    public static <T> T callWithRetry(CheckedSupplier<T> supplier) throws Throwable {
        return callWithRetry(1, MAX_ATTEMPTS, supplier);
    }

    public static <T> T callWithRetry(int maxAttempts, CheckedSupplier<T> supplier)
            throws Throwable {
        return callWithRetry(1, maxAttempts, supplier);
    }

    /**
     * The first call passes attempts as 1. A retry happens while attempts is at most maxAttempts,
     * so with maxAttempts 10 the supplier can run 11 times with 10 sleeps in between. Only
     * Exception is caught, so Errors propagate at once.
     */
    private static <T> T callWithRetry(int attempts, int maxAttempts, CheckedSupplier<T> supplier)
            throws Throwable {
        try {
            return supplier.get();
        } catch (Exception e) {
            if (!isRetry(e)) {
                throw e;
            }

            if (attempts <= maxAttempts) {
                // The delay comes from the attempt number, with 1000 ms and 60000 ms given as the
                // bounds.
                int delay = Dtils.getExponentialDelay(attempts, 1000, 60000);
                logger.warn("Error while invoking sfdc api [" + e.getMessage() + " - "
                        + Throwables.getRootCause(e).toString() + "] in attempt " + attempts
                        + " of " + maxAttempts + ". Going to retry after delay of " + delay
                        + " ms");
                Dtils.sleepMs(delay);
                return callWithRetry(attempts + 1, maxAttempts, supplier);
            }

            throw e;
        }
    }

    public static boolean isRetry(Exception e) {
        // The UnexpectedErrorFault branch is checked before the general ApiFault one, so a
        // row-lock failure is decided here first.
        if (e instanceof UnexpectedErrorFault) {
            UnexpectedErrorFault fault = (UnexpectedErrorFault) e;
            if (fault.getExceptionCode() == ExceptionCode.UNABLE_TO_LOCK_ROW) {
                return true;
            } else {
                return false;
            }

        } else if (e instanceof ApiFault
                || e instanceof com.sforce.soap.tooling.fault.ApiFault) {
            return false;
        }

        // Anything that is not an API fault, such as a network error, counts as transient and is
        // retried.
        return true;
    }

    public static List<String> escapeSoqlValues(List<String> lookupValuesBatch) {
        // Escapes each value with escapeSoqlValue and returns the new list built by mapValues.
        List<String> newList = Dtils.mapValues(lookupValuesBatch, value -> {
            return escapeSoqlValue(value);
        });

        return newList;
    }

    /**
     * O'Brien becomes O\'Brien, and a\ becomes a\\.
     */
    public static String escapeSoqlValue(String value) {
        // backslashes first, so an escaped quote cannot be undone by a trailing backslash
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'");
    }
}
