// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

import java.util.Base64;

/** One picklistValues entry of a describeSObject field. */
public class PicklistEntry {
    private final SoapElement e;

    PicklistEntry(SoapElement e) {
        this.e = e;
    }

    public boolean getActive() {
        return e.bool("active");
    }

    public boolean getDefaultValue() {
        return e.bool("defaultValue");
    }

    public String getLabel() {
        return e.text("label");
    }

    public byte[] getValidFor() {
        String v = e.text("validFor");
        return v == null ? null : Base64.getMimeDecoder().decode(v.trim());
    }

    public String getValue() {
        return e.text("value");
    }
}
