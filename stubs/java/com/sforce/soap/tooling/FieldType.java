// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

/** Field.type values; Java keywords carry a leading underscore, as WSC names them. */
public enum FieldType {
    string, picklist, multipicklist, combobox, reference, base64, _boolean, currency, textarea, _int, _double, percent,
    phone, id, date, datetime, time, url, email, encryptedstring, datacategorygroupreference, location, address, anyType,
    json, complexvalue, _long;

    /** The wire value, e.g. "boolean". */
    @Override
    public String toString() {
        return name().startsWith("_") ? name().substring(1) : name();
    }

    /** The constant for a wire value, or null when absent or unknown. */
    static FieldType fromValue(String value) {
        for (FieldType t : values()) {
            if (t.toString().equals(value)) {
                return t;
            }
        }
        return null;
    }
}
