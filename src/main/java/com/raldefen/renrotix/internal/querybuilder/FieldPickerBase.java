/*
 * A node in the field picker tree. It holds a name, a label and an optional parent, plus a
 * visibility flag that `setFilterPattern` recomputes from a case-insensitive substring match.
 * `getFullName` builds a dotted path from `parentFullName`, and each subclass supplies a sort
 * order through `getOrder`.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.RandomIdObj;

abstract class FieldPickerBase extends RandomIdObj implements UILabelProvider {

	private String label;
	private String name;
	private Object parent;
	private String parentName;
	private String parentFullName;
	private String displayLabel;
	private String lDisplayLabel;
	private String filterPattern;
	/**
	 * Starts true, so a node counts as visible until a non-blank pattern is applied.
	 */
	protected boolean filtered = true;
	private int level;
	
	public FieldPickerBase(String name, String label) {
		this(name, label, null);
	}
	
	public FieldPickerBase(String name, String label, Object parent) {
		this.name = name;
		this.label = label;
		this.parent = parent;
		
		// Built once from the constructor arguments, so the UI label and the lower-cased match
		// text keep the name and label given here even if `setLabel` or `setName` run later.
		this.displayLabel = getLabel() + " (" + getName() + ")";
		this.lDisplayLabel = displayLabel.toLowerCase();
	}

	@Override
	public String getUILabel() {
		return displayLabel;
	}

	public int getLevel() {
		return level;
	}

	public FieldPickerBase setLevel(int level) {
		this.level = level;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public FieldPickerBase setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getName() {
		return name;
	}

	public FieldPickerBase setName(String name) {
		this.name = name;
		return this;
	}

	public Object getParent() {
		return parent;
	}

	public FieldPickerBase setParent(Object parent) {
		this.parent = parent;
		return this;
	}
	
	public abstract int getOrder();

	public String getFilterPattern() {
		return filterPattern;
	}

	public FieldPickerBase setFilterPattern(String filterPattern) {
		// A null pattern becomes empty and the pattern is lower-cased to match `lDisplayLabel`.
		// For example, label "Account Name" and name "Name" give "account name (name)", which
		// pattern "ACC" matches, so `filtered` is true.
		this.filterPattern = Dtils.emptyIfNull(filterPattern).toLowerCase();
		
		if(Dtils.isNotBlank(this.filterPattern)) {
			filtered = lDisplayLabel.contains(this.filterPattern);
		}
		else {
			filtered = true;
		}

		return this;
	}

	public boolean isFiltered() {
		return filtered;
	}

	public String getParentName() {
		return parentName;
	}

	public FieldPickerBase setParentName(String parentName) {
		this.parentName = parentName;
		return this;
	}
	
	public String getFullName() {
		// A blank parent path yields just the name. Parent path "Account" with name "Name" yields
		// "Account.Name".
		return Dtils.isBlank(parentFullName) ? name : parentFullName + "." + name;
	}

	public String getParentFullName() {
		return parentFullName;
	}

	public FieldPickerBase setParentFullName(String parentFullName) {
		this.parentFullName = parentFullName;
		return this;
	}
}
