// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

/** The result element of createResponse / updateResponse, one per record sent, in order. */
public class SaveResult {
    private final SoapElement e;

    SaveResult(SoapElement e) {
        this.e = e;
    }

    public Error[] getErrors() {
        return e.array("errors", Error::new, Error[]::new);
    }

    public String getId() {
        return e.text("id");
    }

    public boolean isSuccess() {
        return e.bool("success");
    }
}
