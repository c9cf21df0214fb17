// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling.sobject;

/** A custom label, as the results grid saves it (setters by field name, called reflectively). Setters cover the updateable fields. */
public class ExternalString extends SObject {
    public void setName(String v) {
        set("Name", v);
    }

    public void setMasterLabel(String v) {
        set("MasterLabel", v);
    }

    public void setValue(String v) {
        set("Value", v);
    }

    public void setCategory(String v) {
        set("Category", v);
    }

    public void setLanguage(String v) {
        set("Language", v);
    }

    public void setIsProtected(Boolean v) {
        set("IsProtected", v);
    }
}
