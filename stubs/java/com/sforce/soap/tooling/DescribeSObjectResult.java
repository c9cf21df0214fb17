// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

/** The result element of describeSObjectResponse. */
public class DescribeSObjectResult {
    private final SoapElement e;

    DescribeSObjectResult(SoapElement e) {
        this.e = e;
    }

    public boolean getActivateable() {
        return e.bool("activateable");
    }

    /**
     * Each call builds a new array from the parsed element tree, whereas the generated class
     * returns its one stored array, so changes to the returned array are not kept here.
     */
    public ChildRelationship[] getChildRelationships() {
        return e.array("childRelationships", ChildRelationship::new, ChildRelationship[]::new);
    }

    public boolean getCreateable() {
        return e.bool("createable");
    }

    public boolean getCustom() {
        return e.bool("custom");
    }

    public boolean getCustomSetting() {
        return e.bool("customSetting");
    }

    public boolean getDeletable() {
        return e.bool("deletable");
    }

    public boolean getDeprecatedAndHidden() {
        return e.bool("deprecatedAndHidden");
    }

    public boolean getFeedEnabled() {
        return e.bool("feedEnabled");
    }

    /**
     * Like getChildRelationships, this builds a fresh array on every call instead of returning one
     * stored array.
     */
    public Field[] getFields() {
        return e.array("fields", Field::new, Field[]::new);
    }

    public boolean getHasSubtypes() {
        return e.bool("hasSubtypes");
    }

    public boolean getIsSubtype() {
        return e.bool("isSubtype");
    }

    public String getKeyPrefix() {
        return e.text("keyPrefix");
    }

    public String getLabel() {
        return e.text("label");
    }

    public String getLabelPlural() {
        return e.text("labelPlural");
    }

    public boolean getLayoutable() {
        return e.bool("layoutable");
    }

    public boolean getListviewable() {
        return e.bool("listviewable");
    }

    public boolean getLookupLayoutable() {
        return e.bool("lookupLayoutable");
    }

    public boolean getMergeable() {
        return e.bool("mergeable");
    }

    public boolean getMruEnabled() {
        return e.bool("mruEnabled");
    }

    public String getName() {
        return e.text("name");
    }

    public String getNetworkScopeFieldName() {
        return e.text("networkScopeFieldName");
    }

    public boolean getQueryable() {
        return e.bool("queryable");
    }

    public boolean getReplicateable() {
        return e.bool("replicateable");
    }

    public boolean getRetrieveable() {
        return e.bool("retrieveable");
    }

    public boolean getSearchLayoutable() {
        return e.bool("searchLayoutable");
    }

    public boolean getSearchable() {
        return e.bool("searchable");
    }

    public boolean getTriggerable() {
        return e.bool("triggerable");
    }

    public boolean getUndeletable() {
        return e.bool("undeletable");
    }

    public boolean getUpdateable() {
        return e.bool("updateable");
    }
}
