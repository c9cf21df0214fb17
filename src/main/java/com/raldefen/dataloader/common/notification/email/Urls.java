/*
 * Maps an Environment to its license server base URL and appends the email send path. A null
 * environment is replaced by prd at construction, so the chosen base URL stays fixed for the life
 * of the instance.
 */
package com.raldefen.dataloader.common.notification.email;

import com.raldefen.common.core.network.Environment;
import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

public class Urls {
    private Map<Environment, String> licenseServerBaseUrls = Dtils.mapOf(
            Environment.local, "http://localhost:9010",
            Environment.dev, "https://license-dev.example",
            Environment.prd, "https://license.example"
    );

    private Environment environment;

    public Urls(Environment environment) {
        // Null falls back to prd, so a caller that passes no environment reaches the production
        // server.
        this.environment = Dtils.firstNotNull(environment, Environment.prd);
    }

    private String getLicenseServerBaseUrl() {
        return this.licenseServerBaseUrls.get(environment);
    }

    public String getSendEmailsUrl() {
        // The fixed path /api/v2.0/email/send is added to the base URL of the environment picked
        // at construction.
        return getLicenseServerBaseUrl() + "/api/v2.0/email/send";
    }
}
