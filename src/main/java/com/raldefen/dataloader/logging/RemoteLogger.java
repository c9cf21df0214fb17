/*
 * Sends error reports to Sentry, tagged with details about the dataloader, the product and the
 * host. The constructor picks the development or production DSN once, from the options' env, and
 * builds the client from it. error() returns at once unless the options enable error logging.
 * Otherwise it adds the exception text to the message, puts the stack trace in a tag and fills the
 * event through createEventBuilder. Any failure while sending is printed and not thrown, so
 * reporting never breaks the caller.
 */
package com.raldefen.dataloader.logging;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadOptions;
import com.raldefen.dataloader.model.DataloadConfig;
import com.google.common.base.Throwables;

import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

public class RemoteLogger {

    /**
     * This is the process-wide Os singleton, shared with every other user of that class.
     */
    private Os os = Os.INSTANCE;

    private SentryClient raven;

    private String devSentryDsn = "<DEV_SENTRY_DSN>";

    private String prdSentryDsn = "<PRD_SENTRY_DSN>";

    private String dataloaderVersion;

    private DataloadOptions options;


    public RemoteLogger() {
        // Reads DataloadConfig.globalOptions at construction time, so a logger built before
        // initGlobalOptions runs keeps the default options.
        this(DataloadConfig.globalOptions);
    }

    public RemoteLogger(DataloadOptions options) {
        this.dataloaderVersion = getDataloaderVersion();

        // Java evaluates arguments eagerly, so the default DataloadOptions is built on every call,
        // even when options is non-null.
        this.options = Dtils.firstNotNull(options, new DataloadOptions());

        // The DSN is fixed here. Changing env on the options later does not move an existing
        // logger to the other endpoint.
        this.raven = SentryClientFactory.sentryClient(isEnvPrd(this.options.getEnv()) ? prdSentryDsn : devSentryDsn);
    }

    private static String getDataloaderVersion() {
        Package pkg = RemoteLogger.class.getPackage();
        if (pkg != null) {
            // getImplementationVersion reads the jar manifest, so it can be null when the class
            // runs without one. "0.0.0" is used only when the class has no package at all.
            return pkg.getImplementationVersion();
        }

        return "0.0.0";
    }

    public void error(String message, Throwable throwable) {
        if (!options.isErrorLogging()) {
            return;
        }

        try {
            // throwable.getMessage() runs inside the try, so a null throwable ends in the catch
            // and no event is sent.
            message = message + "\nExcpetion: " + throwable.getMessage();
            EventBuilder eventBuilder =
                    createEventBuilder().withMessage(message).withTag("stacktrace", Throwables.getStackTraceAsString(throwable))
                            .withLevel(Event.Level.ERROR);

            raven.sendEvent(eventBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private EventBuilder createEventBuilder() {
        EventBuilder eventBuilder = new EventBuilder();
        // The client's builder helpers run first, then the fixed tags below are added on top. The
        // OS type is used twice: as the platform and as the "os" tag.
        raven.runBuilderHelpers(eventBuilder);

        eventBuilder.withTag("dataloader_version", dataloaderVersion)
                .withTag("renrotix_version", options.getRenrotixVersion())
                .withTag("renrotix_edition", options.getRenrotixEdition()).withTag("env", options.getEnv())
                .withPlatform(os.getOsType()).withTag("java_vendor", os.getJavaVendor())
                .withTag("license_key", options.getLicenseKey()).withTag("os_version", os.getOsVersion())
                .withTag("os", os.getOsType()).withTag("java_home", os.getJavaHome())
                .withTag("java_version", os.getJavaVersion()).withTag("installation_id", options.getEnvId());

        return eventBuilder;
    }

    private static boolean isEnvPrd(String value) {
        // A blank env, or "prd" in any case, selects production. "Prd" maps to production, while
        // "dev" or "stage" map to development.
        if (Dtils.isBlank(value) || "prd".equalsIgnoreCase(value)) {
            return true;
        }

        return false;
    }
}
