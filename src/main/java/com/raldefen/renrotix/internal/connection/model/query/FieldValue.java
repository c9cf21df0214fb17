/*
 * Holds one named field value together with the value it started from, so edits can be tracked and
 * undone. updateValue converts new input to the Integer, Boolean or Double type already held and
 * recomputes the updated flag against the start value. saved makes the current value the new
 * baseline, and clearChanges reverts to it. A separate highlight flag records whether the value
 * matched a search.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.utils.Utils;

public class FieldValue {
    private String name = null;
    private Object oldValue = null; // this holds initial value, used for computing whether value changed
    private Object value = null;
    private boolean updated = false;

    private boolean highlight=false;

    public FieldValue() {}

    public FieldValue(String name, Object value) {
        this.name = name;
        this.value = value;
        this.oldValue = value;
    }

    public String getName() {
        return name;
    }

    public FieldValue setName(String field) {
        this.name = field;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getValueAsString() {
        if(this.value == null) return null;

        return value.toString();
    }

    public boolean isUpdated() {
        return updated;
    }

    /**
     * Conversion follows the type already held: with an Integer value, input "42" goes through
     * TypeUtils.toInteger. A null current value takes the input unchanged, and that value's type
     * then guides the next update.
     */
    public FieldValue updateValue(Object newValue) {
        try {
            if(this.value == null) {
                // if current value is null, there is no type to convert to, so take the new value as is
                this.value = newValue;
            } else if (value instanceof Integer) {
                this.value = TypeUtils.toInteger(newValue);
            } else if (value instanceof Boolean) {
                this.value = TypeUtils.toBoolean(newValue);
            } else if (value instanceof Double) {
                this.value = TypeUtils.toDouble(newValue);
            } else {
                this.value = newValue;
            }

            this.updated = Dtils.isUpdated(this.value, oldValue);

        }catch(Exception ex) {
            Utils.setStatusError(ex.getMessage());
        }

        return this;
    }

    /**
     * Reverts through updateValue, so the start value is converted the same way and the updated
     * flag is recomputed.
     */
    public void clearChanges() {
        updateValue(oldValue);
    }

    /**
     * Call once the value has been persisted, so later change checks compare against it.
     */
    public void saved() {
        this.oldValue = this.value;
        this.updated = false;
    }

    /**
     * The copy takes the current value as its own start value, so it begins with updated false and
     * no highlight.
     */
    public FieldValue copy() {
        return new FieldValue(this.name, this.value);
    }

    public boolean isHighlight() {
        return highlight;
    }

    public FieldValue setHighlight(boolean highlight) {
        this.highlight = highlight;
        return this;
    }

    /**
     * An empty searcher always clears the highlight. Otherwise a null value never matches, and a
     * non-null value is matched on its toString text.
     */
    public boolean highlightIfMatches(Searcher searcher) {
        if (searcher.isEmpty()) {
            highlight = false;
            return highlight;
        }

        boolean matched = false;

        if (getValue()!=null && searcher.isMatches(getValueAsString())) {
            matched = true;
        }
        setHighlight(matched);
        return highlight;
    }
    
    @Override
    public String toString() {
        return value == null ? null : value.toString();
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    
}
