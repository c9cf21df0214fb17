// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

/** One fields entry of a describeSObject result. */
public class Field {
    private final SoapElement e;

    Field(SoapElement e) {
        this.e = e;
    }

    public boolean getAggregatable() {
        return e.bool("aggregatable");
    }

    public boolean getAutoNumber() {
        return e.bool("autoNumber");
    }

    public int getByteLength() {
        return e.integer("byteLength");
    }

    public boolean getCalculated() {
        return e.bool("calculated");
    }

    public boolean getCascadeDelete() {
        return e.bool("cascadeDelete");
    }

    public boolean getCaseSensitive() {
        return e.bool("caseSensitive");
    }

    public String getCompoundFieldName() {
        return e.text("compoundFieldName");
    }

    public String getControllerName() {
        return e.text("controllerName");
    }

    public boolean getCreateable() {
        return e.bool("createable");
    }

    public boolean getCustom() {
        return e.bool("custom");
    }

    public boolean getDefaultedOnCreate() {
        return e.bool("defaultedOnCreate");
    }

    /** The text of the anyType defaultValue element, or null. */
    public Object getDefaultValue() {
        // This stub returns the raw text whatever the element's xsi:type is, while WSC's generated
        // Field returns the value that TypeMapper produced from that xsi:type.
        return e.text("defaultValue");
    }

    public String getDefaultValueFormula() {
        return e.text("defaultValueFormula");
    }

    public boolean getDependentPicklist() {
        return e.bool("dependentPicklist");
    }

    public boolean getDeprecatedAndHidden() {
        return e.bool("deprecatedAndHidden");
    }

    public int getDigits() {
        return e.integer("digits");
    }

    public boolean getDisplayLocationInDecimal() {
        return e.bool("displayLocationInDecimal");
    }

    public boolean getEncrypted() {
        return e.bool("encrypted");
    }

    public boolean getExternalId() {
        return e.bool("externalId");
    }

    public String getExtraTypeInfo() {
        return e.text("extraTypeInfo");
    }

    public boolean getFilterable() {
        return e.bool("filterable");
    }

    public boolean getGroupable() {
        return e.bool("groupable");
    }

    public boolean getHighScaleNumber() {
        return e.bool("highScaleNumber");
    }

    public boolean getHtmlFormatted() {
        return e.bool("htmlFormatted");
    }

    public boolean getIdLookup() {
        return e.bool("idLookup");
    }

    public String getInlineHelpText() {
        return e.text("inlineHelpText");
    }

    public String getLabel() {
        return e.text("label");
    }

    public int getLength() {
        return e.integer("length");
    }

    public String getMask() {
        return e.text("mask");
    }

    public String getMaskType() {
        return e.text("maskType");
    }

    public String getName() {
        return e.text("name");
    }

    public boolean getNameField() {
        return e.bool("nameField");
    }

    public boolean getNamePointing() {
        return e.bool("namePointing");
    }

    public boolean getNillable() {
        return e.bool("nillable");
    }

    public boolean getPermissionable() {
        return e.bool("permissionable");
    }

    /**
     * Each call creates a new array and new entry views, where the generated class hands back the
     * same stored array each time.
     */
    public PicklistEntry[] getPicklistValues() {
        return e.array("picklistValues", PicklistEntry::new, PicklistEntry[]::new);
    }

    public int getPrecision() {
        return e.integer("precision");
    }

    public String getReferenceTargetField() {
        return e.text("referenceTargetField");
    }

    /**
     * This is a fresh array on every call, built from the text of each referenceTo child in
     * document order.
     */
    public String[] getReferenceTo() {
        return e.texts("referenceTo");
    }

    public String getRelationshipName() {
        return e.text("relationshipName");
    }

    public int getRelationshipOrder() {
        return e.integer("relationshipOrder");
    }

    public boolean getRestrictedDelete() {
        return e.bool("restrictedDelete");
    }

    public boolean getRestrictedPicklist() {
        return e.bool("restrictedPicklist");
    }

    public int getScale() {
        return e.integer("scale");
    }

    public SoapType getSoapType() {
        return SoapType.fromValue(e.text("soapType"));
    }

    public boolean getSortable() {
        return e.bool("sortable");
    }

    public FieldType getType() {
        return FieldType.fromValue(e.text("type"));
    }

    public boolean getUnique() {
        return e.bool("unique");
    }

    public boolean getUpdateable() {
        return e.bool("updateable");
    }

    public boolean getWriteRequiresMasterRead() {
        return e.bool("writeRequiresMasterRead");
    }
}
