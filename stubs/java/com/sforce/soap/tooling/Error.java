// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

/** An errors element of a SaveResult or DeleteResult. */
public class Error {
    private final SoapElement e;

    Error(SoapElement e) {
        this.e = e;
    }

    public String getMessage() {
        return e.text("message");
    }

    public String getStatusCode() {
        return e.text("statusCode");
    }

    @Override
    public String toString() {
        return "[Error message='" + getMessage() + "' statusCode='" + getStatusCode() + "']";
    }
}
