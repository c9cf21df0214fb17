/*
 * Describes one input or output of a step by its URL, deriving type, name, path and source kind
 * from a parsed Url. The stored URL may contain variables that the inherited varHandler replaces
 * on every getUrl call, and the parsed Url is built from that replaced text and cached. Mode,
 * parsed Url, data source and attributes are transient runtime state that default serialization
 * skips.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StepSource extends VarProperties<StepSource> {
    private String url;
    protected transient StepSourceMode mode;
    protected transient Url urlObj;
    protected transient DataSource datasource;
    // transient map of additional runtime attributes
    private transient Map<String, Object> attributes = new HashMap<>();

    // === Getters setters
    public String getUrl() {
        // Replacement happens on each call; toString, by contrast, returns the raw url with
        // variables unreplaced.
        return varHandler.replace(url);
    }

    public StepSource setUrl(String url) {
        this.url = url;
        // Clearing the cache makes the next getUrlObj parse the new URL; in this class nothing
        // else clears it, so variable values changed after the first parse are not reflected.
        this.urlObj = null;
        return this;
    }

    // ============ Transient: derived from URL; starts here

    public DataSourceType getType() {
        // A blank url gives null; otherwise the parsed type string must equal a DataSourceType
        // constant name exactly, or valueOf throws IllegalArgumentException.
        return StringUtils.isBlank(url) ? null : DataSourceType.valueOf(getUrlObj().getType());
    }

    public String getName() {
        return StringUtils.isBlank(url) ? null : getUrlObj().getName();
    }

    public String getPath() {
        return StringUtils.isBlank(url) ? null : getUrlObj().getPath();
    }

    public Url getUrlObj() {
        // Only null is checked here, so a blank but non-null url is still parsed, unlike getType,
        // getName and getPath, which return null for blank.
        if (url == null) return null;
        if (this.urlObj == null) this.urlObj = new Url(getUrl());
        return urlObj;
    }

    // ============ Transient: derived from URL; Ends here

    public DataSource getDatasource() {
        return datasource;
    }

    public StepSource setDatasource(DataSource datasource) {
        this.datasource = datasource;
        return this;
    }

    public boolean isCreate_status() {
        return getBoolean("create_status", true);
    }

    public StepSource setMode(StepSourceMode type) {
        this.mode = type;
        return this;
    }

    public StepSourceMode getMode() {
        return mode;
    }

    public boolean isInput() {
        if (this.mode == StepSourceMode.input)
            return true;
        return false;
    }

    public boolean isOutput() {
        if (this.mode == StepSourceMode.output)
            return true;
        return false;
    }

    public boolean isSfdc() {
        if (getUrlObj() != null && getUrlObj().isSfdc())
            return true;
        return false;
    }

    public boolean isS3() {
        if (getUrlObj() != null && getUrlObj().isS3())
            return true;
        return false;
    }

    public boolean isDb() {
        if (getUrlObj() != null && getUrlObj().isDb())
            return true;
        return false;
    }

    public boolean isFile() {
        if (getUrlObj() != null && getUrlObj().isFile())
            return true;
        return false;
    }

    /**
     * Both type and mode are required; the input and output hooks are empty here, so this class
     * itself only checks for nulls.
     */
    public void validate(DataloadType type) {
        Dtils.checkNotNull("DataloadStep type cannot be blank " + this, type);
        Dtils.checkNotNull("StepSource mode cannot be blank " + this, mode);

        if (this.mode == StepSourceMode.input)
            validateInput(type);
        if (this.mode == StepSourceMode.output)
            validateOutput(type);
    }

    protected void validateOutput(DataloadType type) {
    }

    protected void validateInput(DataloadType type) {
    }

    public String toString() {
        return url;
    }

    public boolean isGSheet() {
        if (getUrlObj() != null && getUrlObj().isGSheet())
            return true;
        return false;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public StepSource setAttribute(String key, Object value) {
        this.attributes.put(key, value);
        return this;
    }
}
