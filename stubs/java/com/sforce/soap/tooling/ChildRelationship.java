// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

/** One childRelationships entry of a describeSObject result. */
public class ChildRelationship {
    private final SoapElement e;

    ChildRelationship(SoapElement e) {
        this.e = e;
    }

    public boolean getCascadeDelete() {
        return e.bool("cascadeDelete");
    }

    public String getChildSObject() {
        return e.text("childSObject");
    }

    public boolean getDeprecatedAndHidden() {
        return e.bool("deprecatedAndHidden");
    }

    public String getField() {
        return e.text("field");
    }

    public String getRelationshipName() {
        return e.text("relationshipName");
    }

    public boolean getRestrictedDelete() {
        return e.bool("restrictedDelete");
    }
}
