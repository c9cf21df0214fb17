/*
 * Decides which Salesforce object fields a field picker lists, using on/off flags that all start
 * enabled except systemFields. isMatches is the entry point and applies three gates in order. The
 * first is a namespace gate that needs a Connection. The second is a type gate that handles rollup
 * and formula fields apart from plain data types. The third is a category gate that sorts fields
 * into custom, system and standard. Every setter returns the filter so flags can be chained.
 */
package com.raldefen.renrotix.internal.common.widgets.objectpicker;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;

public class FieldsFilter implements JsonSerializable {

	/**
	 * With showNamespaced, picks which side of the namespace gate in isMatches passes; when both
	 * are false the gate is skipped and every namespace passes.
	 */
	private boolean showOrgLocal=true;

	private boolean showNamespaced=true;

	private boolean standardFields = true;

	private boolean customFields = true;

	/**
	 * Off by default, so id fields and fields reported as system fields are hidden until this is
	 * enabled.
	 */
	private boolean systemFields = false;
	
	private boolean booleanFields = true;

	private boolean dateFields = true;

	private boolean formulaFields = true;

	private boolean numberFields = true;
	
	private boolean currencyFields = true;
	
	private boolean percentFields = true;
	
	private boolean picklistFields = true;

	private boolean referenceFields = true;

	private boolean rollupFields = true;

	private boolean textFields = true;

	private boolean otherFields = true;
	
	private boolean phoneFields = true;
	
	private boolean emailFields = true;
	
	private boolean urlFields = true;
	
	public boolean isShowOrgLocal() {
		return showOrgLocal;
	}

	public FieldsFilter setShowOrgLocal(boolean showOrgLocal) {
		this.showOrgLocal = showOrgLocal;
		return this;
	}

	public boolean isShowNamespaced() {
		return showNamespaced;
	}

	public FieldsFilter setShowNamespaced(boolean showNamespaced) {
		this.showNamespaced = showNamespaced;
		return this;
	}

	public boolean isStandardFields() {
		return standardFields;
	}

	public FieldsFilter setStandardFields(boolean standardFields) {
		this.standardFields = standardFields;
		return this;
	}

	public boolean isCustomFields() {
		return customFields;
	}

	public FieldsFilter setCustomFields(boolean customFields) {
		this.customFields = customFields;
		return this;
	}

	public boolean isSystemFields() {
		return systemFields;
	}

	public FieldsFilter setSystemFields(boolean systemFields) {
		this.systemFields = systemFields;
		return this;
	}

	public boolean isBooleanFields() {
		return booleanFields;
	}

	public FieldsFilter setBooleanFields(boolean booleanFields) {
		this.booleanFields = booleanFields;
		return this;
	}

	public boolean isDateFields() {
		return dateFields;
	}

	public FieldsFilter setDateFields(boolean dateFields) {
		this.dateFields = dateFields;
		return this;
	}

	public boolean isFormulaFields() {
		return formulaFields;
	}

	public FieldsFilter setFormulaFields(boolean formulaFields) {
		this.formulaFields = formulaFields;
		return this;
	}

	public boolean isNumberFields() {
		return numberFields;
	}

	public FieldsFilter setNumberFields(boolean numberFields) {
		this.numberFields = numberFields;
		return this;
	}

	public boolean isPicklistFields() {
		return picklistFields;
	}

	public FieldsFilter setPicklistFields(boolean picklistFields) {
		this.picklistFields = picklistFields;
		return this;
	}

	public boolean isReferenceFields() {
		return referenceFields;
	}

	public FieldsFilter setReferenceFields(boolean referenceFields) {
		this.referenceFields = referenceFields;
		return this;
	}

	public boolean isRollupFields() {
		return rollupFields;
	}

	public FieldsFilter setRollupFields(boolean rollupFields) {
		this.rollupFields = rollupFields;
		return this;
	}

	public boolean isTextFields() {
		return textFields;
	}

	public FieldsFilter setTextFields(boolean textFields) {
		this.textFields = textFields;
		return this;
	}

	public boolean isOtherFields() {
		return otherFields;
	}

	public FieldsFilter setOtherFields(boolean otherFields) {
		this.otherFields = otherFields;
		return this;
	}

	/**
	 * Maps a data type onto one flag by group: three picklist kinds share one flag, as do three
	 * date and time kinds, two number kinds, and id with reference.
	 */
	public boolean isFieldTypeShown(FieldType fieldType) {
		switch (fieldType) {
		case boolean_:
			return booleanFields;
		case combobox:
		case multipicklist:
		case picklist:
			return picklistFields;
		// Currency has its own flag rather than numberFields, so hiding numbers leaves currency
		// fields visible.
		case currency:
			return currencyFields;
		case date:
		case datetime:
		case time:
			return dateFields;
		case double_:
		case int_:
			return numberFields;
		case email:
			return emailFields;
		case id:
		case reference:
			return referenceFields;
		case percent:
			return percentFields;
		case phone:
			return phoneFields;
		case string:
		case textarea:
			return textFields;
		case url:
			return urlFields;
		// Any type not listed above is governed by otherFields.
		default:
			return otherFields;
		}
	}
	
	public boolean isFieldCategoryShown(SobjectField fld) {
		// Custom is tested first, so a custom field that also reports itself as a system field
		// follows customFields, not systemFields.
		if (fld.isCustom()) {
			return customFields;
		} else if (fld.isId() || fld.isSystemField()) {
			return systemFields;
		} else {
			return standardFields;
		}
	}

	/**
	 * Returns false at the first gate that rejects the field, and true only when all three let it
	 * through.
	 */
	public boolean isMatches(Connection conn, SobjectField fld) {
		// Runs only with a connection, since the org namespace comes from it, and only when at
		// least one namespace flag is on.
		if (conn != null && (isShowOrgLocal() || isShowNamespaced())) {
			// Rejects the field unless it falls on an enabled side. Example: showOrgLocal true,
			// showNamespaced false, and isOrgLocal false for this field, so both clauses are false
			// and the field is rejected.
			if (!(isShowOrgLocal() && MetadataUtils.isOrgLocal(conn.getOrgNamespace(), fld.getNamespace()))
					&& !(isShowNamespaced() && !MetadataUtils.isOrgLocal(conn.getOrgNamespace(), fld.getNamespace())))
				return false;
		}

		// A non-blank rollup formula takes priority over the calculated flag, so rollups are
		// judged by rollupFields alone and never by their data type.
		if (Dtils.isNotBlank(fld.getRollupFormula())) {
			if (!rollupFields)
				return false;
		} else if(fld.isCalculated()) {
			// Formula fields also bypass the type flags: a calculated currency field passes here
			// with formulaFields on even when currencyFields is off.
			if(!formulaFields)
				return false;
		} else if (!isFieldTypeShown(FieldType.fromCode(fld.getType())))
			return false;
				
		// The category gate applies to every field that gets this far, including rollup and
		// formula fields.
		if(!isFieldCategoryShown(fld))
			return false;
		
		return true;
	}

	public boolean isPhoneFields() {
		return phoneFields;
	}

	public FieldsFilter setPhoneFields(boolean phoneFields) {
		this.phoneFields = phoneFields;
		return this;
	}

	public boolean isUrlFields() {
		return urlFields;
	}

	public FieldsFilter setUrlFields(boolean urlFields) {
		this.urlFields = urlFields;
		return this;
	}

	public boolean isEmailFields() {
		return emailFields;
	}

	public FieldsFilter setEmailFields(boolean emailFields) {
		this.emailFields = emailFields;
		return this;
	}

	public boolean isCurrencyFields() {
		return currencyFields;
	}

	public FieldsFilter setCurrencyFields(boolean currencyFields) {
		this.currencyFields = currencyFields;
		return this;
	}

	public boolean isPercentFields() {
		return percentFields;
	}

	public FieldsFilter setPercentFields(boolean percentFields) {
		this.percentFields = percentFields;
		return this;
	}
	
}
