/*
 * Holds one csv cell's current and original text, plus flags the grid uses for styling. setValue
 * only raises updated on a real change. clearDirty resets new, updated and deleted, and leaves the
 * highlight and the original text as they are.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.common.core.utils.Dtils;

public class CsvValue {

	private String originalValue;
	private String value;
	private boolean updated;
	private boolean isNew;
	private boolean deleted;

	private boolean highlighted;

	public CsvValue(String originalValue) {
		this.originalValue = originalValue;
		this.value = originalValue;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Setting "x" over "x", or null over null, changes nothing, while setting "" over null flags
	 * the cell updated; the flag stays set even if the original text is later restored.
	 */
	public CsvValue setValue(String value) {
		if (this.value == null && value == null)
			return this;

		if (this.value != null && value != null && this.value.equals(value))
			return this;

		this.value = value;
		this.updated = true;
		return this;
	}

	public boolean isUpdated() {
		return updated;
	}

	public CsvValue setUpdated(boolean updated) {
		this.updated = updated;
		return this;
	}

	public String getOriginalValue() {
		return originalValue;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public CsvValue setDeleted(boolean isDeleted) {
		this.deleted = isDeleted;
		return this;
	}

	public boolean isNew() {
		return isNew;
	}

	public CsvValue setNew(boolean isNew) {
		this.isNew = isNew;
		return this;
	}

	public void clearDirty() {
		this.isNew = false;
		this.updated = false;
		this.deleted = false;
	}

	/**
	 * Highlights the cell when Dtils.isUpdated reports no difference from the given text; this
	 * method never clears a highlight.
	 */
	public void highlightIfMatches(String value) {
		if (!Dtils.isUpdated(getValue(), value))
			highlighted = true;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public CsvValue setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		return this;
	}

	public CsvValue clearHighlight() {
		this.highlighted = false;
		return this;
	}
}
