// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

/** Field.soapType values (the primitive ones). */
public enum SoapType {
    ID("tns:ID"), base64Binary("xsd:base64Binary"), _boolean("xsd:boolean"), _double("xsd:double"), _int("xsd:int"),
    _long("xsd:long"), string("xsd:string"), date("xsd:date"), dateTime("xsd:dateTime"), time("xsd:time"),
    location("tns:location"), address("tns:address"), anyType("xsd:anyType"), json("urn:JsonNode");

    private final String value;

    SoapType(String value) {
        this.value = value;
    }

    /** The wire value, e.g. "xsd:string". */
    @Override
    public String toString() {
        return value;
    }

    /** The constant for a wire value (its prefix is ignored), or null when absent or unknown. */
    static SoapType fromValue(String value) {
        if (value != null) {
            String local = value.substring(value.indexOf(':') + 1);
            for (SoapType t : values()) {
                if (t.value.endsWith(":" + local)) {
                    return t;
                }
            }
        }
        return null;
    }
}
