/*
 * Builds the URLs the application uses. License-server API endpoints carry a query string
 * describing the running client, while web, docs and short-link pages are plain concatenations.
 * Base addresses come from two maps keyed by Environment, chosen per call from SettingsService,
 * unless a system property overrides them. Client details are encoded once when the class loads,
 * while the data-loader version and installation id are encoded on each call. Callers reach the
 * methods through the single INSTANCE.
 */
package com.raldefen.renrotix.internal.restclient;

import com.raldefen.common.core.network.Environment;
import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.license.IdGenerator;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.update.UpdateUtils;
import com.raldefen.renrotix.internal.update.Version;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Map;

public class Urls {
    /**
     * Static fields initialize in textual order, so these encoded values exist before INSTANCE
     * below is constructed. They are computed once per class load and never refreshed.
     */
    private static String versionEncoded = Dtils.urlEncode(new Version(Utils.getApplicationVersion()).toString());
    private static String osTypeEncoded = Dtils.urlEncode(RuntimeInfo.INSTANCE.getOsType().toString());
    private static String osArchEncoded = Dtils.urlEncode(RuntimeInfo.INSTANCE.getOsArch().toString());
    private static String osVersionEncoded = Dtils.urlEncode(RuntimeInfo.INSTANCE.getOsVersion().toString());
    private static String javaVersionEncoded = Dtils.urlEncode(RuntimeInfo.INSTANCE.getJavaVersion());
    private static String javaVendorEncoded = Dtils.urlEncode(RuntimeInfo.INSTANCE.getJavaVendor());

    public static Urls INSTANCE = new Urls();

    /**
     * Only local, dev and prd have entries, and the dev and prd entries share the same license
     * server.
     */
    private Map<Environment, String> licenseServerBaseUrls = Dtils.mapOf(
        Environment.local, "http://localhost:9010",
        Environment.dev, "https://product.acme-soft.example",
        Environment.prd, "https://product.acme-soft.example");

    private Map<Environment, String> webBaseUrls = Dtils.mapOf(
            Environment.local, "http://localhost:9000",
            Environment.dev, "https://dev.acme-soft.example",
            Environment.prd, "https://www.acme-soft.example");

    private Urls() {
    }

    protected Urls getUrls() {
        return INSTANCE;
    }

    /**
     * Appends the path and then a query string starting with ?, so the path must not carry its own
     * query. For example, path /api/v2.0/errors yields base +
     * /api/v2.0/errors?version=...&os=...&osArch=...&osVersion=...&jversion=...&jvendor=...&dlVersion=...,
     * with each value URL-encoded.
     */
    private String getLicenseServerUrl(String path) {
        // dlVersion is the one parameter encoded on each call rather than cached, so a change in
        // the current data-loader version shows up in the next URL.
        return getLicenseServerBaseUrl() + path
                + "?version=" + versionEncoded
                + "&os=" + osTypeEncoded
                + "&osArch=" + osArchEncoded
                + "&osVersion=" + osVersionEncoded
                + "&jversion=" + javaVersionEncoded
                + "&jvendor=" + javaVendorEncoded
                + "&dlVersion=" + Dtils.urlEncode(UpdateUtils.getCurrentDataloaderVersion());
    }

    // LIC
    public String getOauthCallbackUrl() {
        return getLicenseServerUrl("/api/v1.0/oauth/callback");
    }

    public String getErrorUploadUrl() {
        return getLicenseServerUrl("/api/v2.0/errors");
    }

    public String getStatsCollectUrl() {
        return getLicenseServerUrl("/api/v2.0/stats/collect");
    }

    public String getLicenseCheckUrl() {
        return getLicenseServerUrl("/api/v2.0/license/check");
    }

    @Deprecated
    public String getLicenseServerConnectCheckUrl() {
        // Builds the same URL as getLicenseServerCheckUrl.
        return getLicenseServerUrl("/api/connect-check");
    }

    public String getLicenseServerCheckUrl() {
        return getLicenseServerUrl("/api/connect-check");
    }

    // Backups
    public String getCreateBackupUrl() {
        return getLicenseServerUrl("/api/v2.0/backups/create");
    }

    public String getListBackupsUrl() {
        return getLicenseServerUrl("/api/v2.0/backups/list");
    }

    public String getDeleteBackupsUrl() {
        return getLicenseServerUrl("/api/v2.0/backups/delete");
    }

    public String getGetBackupsUrl() {
        return getLicenseServerUrl("/api/v2.0/backups/get");
    }

    public String getRegisterForTrialUrl() {
        return getLicenseServerUrl("/api/v2.0/trial/register");
    }

    public String getActivateLicenseUrl() {
        return getLicenseServerUrl("/api/v2.0/license/activate");
    }

    public String getConvertToFreeUrl() {
        return getLicenseServerUrl("/api/v2.0/license/convert-to-free");
    }

    public String getCheckVersionUrl() {
        return getLicenseServerUrl("/api/v2.0/version/check");
    }

    public String getNewSupportRequestUrl() { return getLicenseServerUrl("/api/v2.0/support/new"); }

    public String getNewReviewUrl() {
        return getLicenseServerUrl("/api/v2.0/review/new");
    }

    public String getNewReferralRequestUrl() {
        return getLicenseServerUrl("/api/v2.0/referrals");
    }

    public String getSendEmailUrl() { return getLicenseServerUrl("/api/v2.0/email/send"); }

    public String getOauthStatusCheckUrl() { return getLicenseServerUrl("/api/v2.0/oauth/check-status"); }


    public String getTrialBuyUrl() {
        // The installation id is URL-encoded on each call, and the page lives on the web base
        // rather than the license server.
        return getWebBaseUrl() + "/products/renrotix/buy?from=trials&trialId="
                + Dtils.urlEncode(IdGenerator.getInstallationId()) + "&version=" + versionEncoded;
    }

    /**
     * A non-blank renrotix.licenseServerBaseUrl system property overrides the lookup. Otherwise
     * the effective license environment picks the base, which can differ from the environment used
     * by getWebBaseUrl.
     */
    public String getLicenseServerBaseUrl() {
        // The property is read on every call, so setting it at runtime redirects the next URL
        // built. The value is used as-is, and since paths start with a slash it should carry no
        // trailing slash.
        String basePath = System.getProperty("renrotix.licenseServerBaseUrl");
        if (Dtils.isNotBlank(basePath)) return basePath;
        return licenseServerBaseUrls.get(SettingsService.INSTANCE.getEffectiveLicEnvironment());
    }

    public String getGoBaseUrl() {
        return "https://go.acme-soft.example";
    }

    /**
     * A non-blank renrotix.webBaseUrl system property overrides the lookup by effective
     * environment.
     */
    public String getWebBaseUrl() {
        String basePath = System.getProperty("renrotix.webBaseUrl");
        if (Dtils.isNotBlank(basePath)) return basePath;
        return webBaseUrls.get(SettingsService.INSTANCE.getEffectiveEnvironment());
    }

    public String getMappingEditorHelp() {
        // Returns the web base itself with no path appended.
        return getWebBaseUrl();
    }

    public String getReferralRewardsUrl() {
        return getWebBaseUrl() + "/products/renrotix/refer";
    }

    public String getReleaseNotesUrl() {
        return getWebBaseUrl() + "/products/renrotix/release-notes";
    }

    public String getReportAnIssueUrl() {
        return "https://github.com/acme-soft/renrotix/issues/new";
    }

    public String getRenrotixDocsSetupUrl() {
        return getWebBaseUrl() + "/products/renrotix/docs#setup";
    }

    public String getHelpFormulas() {
        // Built from the fixed docs base, so neither the environment nor the web base property
        // affects it.
        return getDocsBaseUrl() + "/features/formula-functions";
    }

    public String getRenrotixDownloadUrl() {
        return getWebBaseUrl() +  "/products/renrotix";
    }

    public String getSfdcImportOptionsHelpPage() {
        return getWebBaseUrl() + "/products/renrotix/docs#sfdc-import-options";
    }

    public String getUserImportHelpPage() {
        return getWebBaseUrl() + "/products/renrotix/docs#user-import";
    }

    public String getViewEditionsUrl() {
        return getWebBaseUrl() + "/products/renrotix/pricing";
    }

    public String getSoqlSyntaxHelpUrl() {
        return "https://developer.salesforce.com/docs/atlas.en-us.soql_sosl.meta/soql_sosl/sforce_api_calls_soql_select.htm";
    }

    public String getRenrotixHomePageUrl() {
        // Delegates to the download URL, so both point at the same product page.
        return getRenrotixDownloadUrl();
    }

    public String getRenrotixReleaseNotesUrl() {
        // Produces the same URL as getReleaseNotesUrl.
        return getWebBaseUrl() + "/products/renrotix/release-notes";
    }

    public String getDocsBaseUrl() {
        return "https://help.acme-soft.example/docs/renrotix";
    }

    public String getDocsUrl(String docsPath) {
        // docsPath is appended directly, so it must start with a slash. For example,
        // /features/formula-functions gives the same URL as getHelpFormulas.
        return getDocsBaseUrl() + docsPath;
    }

    public String getGoUrl(String key) {
        // Inserts the slash itself, so key is given without one, and key is not URL-encoded.
        return getGoBaseUrl() + "/" + key;
    }

    public String getOauthSuccessUrl() {
        // A fixed address that ignores both the environment and the web base property.
        return "https://www.acme-soft.example/products/renrotix/oauth-confirmation/";
    }

}
