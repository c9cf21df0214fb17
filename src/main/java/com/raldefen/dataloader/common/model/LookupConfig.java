/*
 * Holds the settings for resolving a value through a lookup: which kind of lookup to run, the
 * fields each kind needs, and the modes for the no-match and several-match cases. Every setter
 * returns this, so a configuration can be built in one chained expression. Only the group of
 * fields for the current type is read by the type predicates' callers' branch; the predicates
 * themselves just compare type.
 */
package com.raldefen.dataloader.common.model;

public class LookupConfig {
    /**
     * Defaults to none, so a fresh instance reports isNone() true until setType is called; passing
     * null makes isNone, isParent and isFile all return false.
     */
    private LookupType type = LookupType.none;

    // for Lookup type = Parent
    private String parent_object;
    private String parent_lookup_field;
    private String parent_value_field;
    /**
     * Held as a raw string; this class applies no checks to it.
     */
    private String parent_lookup_soql_suffix;

    // for Lookup type = File
    private String file;
    private String file_lookup_field;

    // for Lookup type = SOQL
    private String soql;
    private String soql_lookup_field;
    private String soql_value_field;

    /**
     * Both match modes start at throw_error; setNone_match_mode and setMore_match_mode replace
     * them independently.
     */
    private LookupMatchMode none_match_mode = LookupMatchMode.throw_error;
    private LookupMatchMode more_match_mode = LookupMatchMode.throw_error;

    public LookupType getType() {
        return type;
    }

    /**
     * Changing the type leaves the other groups' fields as they were, so switching from from_file
     * to from_parent keeps file and file_lookup_field set.
     */
    public LookupConfig setType(LookupType type) {
        this.type = type;
        return this;
    }

    public String getFile() {
        return file;
    }

    public LookupConfig setFile(String file) {
        this.file = file;
        return this;
    }

    public LookupMatchMode getNone_match_mode() {
        return none_match_mode;
    }

    public LookupConfig setNone_match_mode(LookupMatchMode noneMatchedMode) {
        this.none_match_mode = noneMatchedMode;
        return this;
    }

    public LookupMatchMode getMore_match_mode() {
        return more_match_mode;
    }

    public LookupConfig setMore_match_mode(LookupMatchMode moreMatchedMode) {
        this.more_match_mode = moreMatchedMode;
        return this;
    }

    public String getSoql() {
        return soql;
    }

    public LookupConfig setSoql(String soql) {
        this.soql = soql;
        return this;
    }

    public String getSoql_value_field() {
        return soql_value_field;
    }

    public LookupConfig setSoql_value_field(String soql_id_field) {
        this.soql_value_field = soql_id_field;
        return this;
    }

    public String getFile_lookup_field() {
        return file_lookup_field;
    }

    public LookupConfig setFile_lookup_field(String file_lookup_field) {
        this.file_lookup_field = file_lookup_field;
        return this;
    }

    public String getParent_lookup_field() {
        return parent_lookup_field;
    }

    public LookupConfig setParent_lookup_field(String parent_lookup_field) {
        this.parent_lookup_field = parent_lookup_field;
        return this;
    }

    public String getSoql_lookup_field() {
        return soql_lookup_field;
    }

    public LookupConfig setSoql_lookup_field(String soql_lookup_field) {
        this.soql_lookup_field = soql_lookup_field;
        return this;
    }

    public boolean isNone() {
        if (this.type == LookupType.none)
            return true;
        return false;
    }

    /**
     * Checks for from_parent; there is no matching predicate for from_soql here, so that case must
     * be tested through getType().
     */
    public boolean isParent() {
        if (this.type == LookupType.from_parent)
            return true;
        return false;
    }

    public boolean isFile() {
        if (this.type == LookupType.from_file)
            return true;
        return false;
    }

    public String getParent_value_field() {
        return parent_value_field;
    }

    public LookupConfig setParent_value_field(String parent_value_field) {
        this.parent_value_field = parent_value_field;
        return this;
    }

    public String getParent_object() {
        return parent_object;
    }

    public LookupConfig setParent_object(String parent_object) {
        this.parent_object = parent_object;
        return this;
    }

    public String getParent_lookup_soql_suffix() {
        return parent_lookup_soql_suffix;
    }

    public LookupConfig setParent_lookup_soql_suffix(String parent_soql_suffix) {
        this.parent_lookup_soql_suffix = parent_soql_suffix;
        return this;
    }
}
