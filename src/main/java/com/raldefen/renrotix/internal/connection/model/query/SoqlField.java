/*
 * Describes one result column: its field name, an optional alias that takes the name's place in
 * the response and grid, and a display width.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import org.apache.commons.lang3.StringUtils;

public class SoqlField {
    private String name;
    private String alias;

    // Total width of the soqlfield
    private int width;

    public SoqlField(String field) {
        // Columns built without a width get 200.
        this(field, 200);
    }

    public SoqlField(String field, int width) {
        this.name = field;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public SoqlField setName(String name) {
        this.name = name;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public SoqlField setWidth(int width) {
        this.width = width;
        return this;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public SoqlField setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    /**
     * A null or blank alias falls back to the name.
     */
    public String getSoqlResponseName() {
        return StringUtils.isBlank(alias) ? name : alias;
    }

    /**
     * Unlike getSoqlResponseName, an empty alias is returned as is; only null or an alias starting
     * with "expr", e.g. "expr0", gives the name.
     */
    public String getSoqlGridColumnName() {
        if(alias == null) {
            return name;
        }

        // If the field is an expression and alias is not given
        // name should be used in the grid
        if(alias.startsWith("expr")) {
            return name;
        }

        return alias;
    }
}
