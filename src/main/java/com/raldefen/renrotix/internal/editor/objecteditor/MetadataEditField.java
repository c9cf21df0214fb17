/*
 * Edits one Salesforce custom field as a map of labelled values and turns it into a CustomField
 * through the reflective conversion in MetadataEditItem. Every write goes through set, which keeps
 * dependent values consistent. A label yields an API name, and a new Type first clears the fields
 * that MetadataEditUtils lists for that type, then fills type-specific defaults such as length,
 * precision or mask settings. On export, setMetadataValue builds the picklist value set from the
 * PicklistEditModel, and mapStringToEnum substitutes the formula return type for the Type enum.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomValue;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.ValueSet;
import com.sforce.soap.metadata.ValueSetValuesDefinition;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MetadataEditField extends MetadataEditItem<MetadataEditField> {

	/**
	 * Holds the custom picklist entries. get hands it out under "Picklist Values", and
	 * createValueSetDef reads it when the field is exported.
	 */
	private PicklistEditModel picklistModel = new PicklistEditModel();

	public MetadataEditField() {
		super(CustomField.class, Dtils.mapOf("Type", "Text", "Length", 255));		
	}

	@Override
	public Object get(String key) {
		// "Picklist Values" comes from the picklist model only for picklist or multi-select fields
		// whose value set is "Custom Values". The model is tagged with the current label first.
		if(key.equals("Picklist Values") && (isPicklist() || isPicklistMulti()) && "Custom Values".equals(getGlobalPicklist())) {
			picklistModel.setField(getLabel());
			return picklistModel;
		} else {
			return super.get(key);
		}
		
	}

	@Override
	public MetadataEditField set(String key, Object value) {
		super.set(key, value);
		if(key.equals("Label") && Dtils.isNotBlank(getLabel())) {
			// Every label change rewrites the API name, e.g. "Due Date" becomes "Due_Date__c".
			setApi(convertToApi(TypeUtils.toString(getLabel()), true));
		}
		// The child field API name is derived only while it is blank, and without the __c suffix,
		// e.g. "Line Items" becomes "Line_Items".
		if(key.equals("Child Field Label") && Dtils.isBlank(getChildFieldApi()) && Dtils.isNotBlank(value)) {
			setChildFieldApi(convertToApi(TypeUtils.toString(getChildFieldLabel()), false));
		}
		if(key.equals("Type")) {
			// Values left over from the previous type are cleared before the new type's defaults
			// are applied.
			handleTypeUpdate();
			if(isTextAreaLong() || isTextAreaRich()) {
				// setTextLength also clears precision and scale.
				setTextLength(32768);
				setVisibleLines(10);
			} else if(isText()) {
				setLength(255);
			} else if(isPicklistMulti()) {
				setVisibleLines(5);
			} else if(isGeolocation()) {
				setScale(5);
				setDisplayLocationInDecimal(true);
			} else if(isTextEncrypted()) {
				setLength(175);
				setMaskChar("*");
				setMaskType("All");
			} else if(isAutoNumber()) {
				updateToAutoNumber();
			} else if(isCurrency() || isNumber() || isPercent()) {
				// Precision 18 and scale 2 are filled in only when no precision is present, so an
				// existing precision is not overwritten.
				if(Dtils.isBlank(getPrecision())) {
					setPrecision(18);
					setScale(2);
				}
			} else if(isFormula()) {
				set("Formula Return Type", "Text");
			}
		}
		return this;
	}

	public boolean isFormula() {
		return isType("Formula");
	}

	private void setDisplayLocationInDecimal(boolean val) {
		set("Display Location In Decimal", val);
	}

	public boolean isTextEncrypted() {
		return isType("Text (Encrypted)");
	}

	void setVisibleLines(Integer val) {
		set("Visible Lines", val);
	}
	
	public boolean isNumber() {
		return isType("Number");
	}
	public boolean isPercent() {
		return isType("Percent");
	}

	public String getPrecision() {
		return getString("Precision");
	}

	public String getScale() {
		return getString("Scale");
	}

	public String getDefaultValue() {
		return getString("Default Value");
	}

	public void setDefaultValue(String val) {
		set("Default Value", val);
	}

	public boolean isCheckbox() {
		return isType("Boolean") || isType("Checkbox");
	}
	
	public boolean isCurrency() {
		return isType("Currency");
	}
	
	private void handleTypeUpdate() {
		// The type's entry in the null-field table lists values that do not apply to it. Only keys
		// that currently hold a value are removed.
		List<String> nullFields = Utils.initList(MetadataEditUtils.getNullFieldsByType().get(getType()));
		for(String field : nullFields) {
			if(get(field) != null) {
				System.out.println("Setting field to null " + field);
				set(field, null);				
			}
		}
	}

	private void updateToAutoNumber() {
		if(Dtils.isBlank(getDisplayFormat())) {
			// The default format uses the upper-cased first three letters of the object, e.g.
			// object "Invoice" gives "INV-{0000000}", and "OBJ" is used when no object is set.
			// Length, precision and scale are cleared afterwards.
			setDisplayFormat(getObjectPrefix()+"-{0000000}");
		}
		setLength(null);
		setPrecision(null);
		setScale(null);
	}

	private String getObjectPrefix() {
		return Dtils.firstChars(Dtils.firstNotBlank(getObject(), "OBJ").toUpperCase(), 3);
	}

	private MetadataEditField setDisplayFormat(String val) {
		return set("Display Format", val);
	}

	private Object getDisplayFormat() {
		return get("Display Format");
	}
	
	public boolean isText() {
		return isType("Text");
	}
	
	public boolean isPicklist() {
		return isType("Picklist");
	}

	public boolean isPicklistMulti() {
		return isType("Picklist (Multi-Select)");
	}
	
	public boolean isGeolocation() {
		return isType("Geolocation");
	}

	public boolean isAutoNumber() {
		return isType("Auto Number");
	}
	
	public boolean isMasterDetail() {
		return isType("Master/Detail");
	}

	public boolean isTextArea() {
		return isType("Text Area");
	}
	

	public boolean isTextAreaLong() {
		return isType("Text Area (Long)");
	}
	
	public boolean isTextAreaRich() {
		return isType("Text Area (Rich)");
	}

	public boolean isRequired() {
		return getBoolean("Required");
	}
	
	private boolean isType(String type) {
		// Compares without regard to case, and a missing Type never matches.
		return type.equalsIgnoreCase(getType());
	}

	public String getType() {
		return TypeUtils.toString(get("Type"));
	}
	
	public void setTextLength(Integer val) {
		setLength(val);
		setPrecision(null);
		setScale(null);
	}

	public void setNumberLength(Integer precision, Integer scale) {
		setLength(null);
		setPrecision(precision);
		setScale(scale);
	}
	
	public void setLength(Integer val) {
		set("Length", val);
	}
	public void setPrecision(Integer val) {
		set("Precision", val);
	}
	public void setScale(Integer val) {
		set("Scale", val);
	}

	
	public MetadataEditField setObject(String sobject) {
		set("Object", sobject);
		return this;
	}


	public String getObject() {
		return getString("Object");
	}
	
	public String getMaskChar() {
		return getString("Mask Char");
	}
	public MetadataEditField setMaskChar(String val) {
		set("Mask Char", val);
		return this;
	}


	public String getMaskType() {
		return getString("Mask Type");
	}


	public String getFormulaTreatBlankAs() {
		return getString("Formula Treat Blank As");
	}

	public MetadataEditField setFormulaTreatBlankAs(String val) {
		set("Formula Treat Blank As", val);
		return this;
	}

	public MetadataEditField setMaskType(String val) {
		set("Mask Type", val);
		return this;
	}
	
	public String getChildFieldLabel() {
		return getString("Child Field Label");
	}

	public MetadataEditField setChildFieldLabel(String val) {
		set("Child Field Label", val);
		return this;
	}

	public String getChildFieldApi() {
		return getString("Child Field Api");
	}
	
	public MetadataEditField setChildFieldApi(String val) {
		set("Child Field Api", val);
		return this;
	}

	public String getGlobalPicklist() {
		return getString("Picklist Value Set");
	}
	
	@Override
	protected void setMetadataValue(Metadata obj, PropertyDescriptor pd, MetadataFieldInfo fld, Object value) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Picklist Value Set is not written through a property setter. A non-blank value becomes a
		// ValueSet placed directly on the CustomField. For "Custom Values" (any case) it holds a
		// definition built from the picklist model, and otherwise it names a global value set.
		// Blank values and all other fields go to the base class.
		if(fld.getLabel().equals("Picklist Value Set") && Dtils.isNotBlank(value)) {
			ValueSet set = new ValueSet();
			if("Custom Values".equalsIgnoreCase(TypeUtils.toString(value))) {
				set.setValueSetDefinition(createValueSetDef());
			} else {
				set.setValueSetName(TypeUtils.toString(value));
			}
			
			CustomField cf = (CustomField) obj;
			cf.setValueSet(set);
		} else {
			super.setMetadataValue(obj, pd, fld, value);
		}
	}
	
	@Override
	protected <E extends Enum<E>> E mapStringToEnum(MetadataFieldInfo fld, Class<E> enums, String value) {
		// For formulas, the Type enum is taken from the Formula Return Type value, not from the
		// chosen type. Other values are resolved by name with Enum.valueOf, which throws
		// IllegalArgumentException when no constant matches.
		if(fld.getLabel().equals("Type") && isFormula()) {
			return super.mapStringToEnum(fld, enums, getString("Formula Return Type"));
		} else {
			return Enum.valueOf(enums, value);
		}
	}
	
	private ValueSetValuesDefinition createValueSetDef() {
		if(picklistModel == null) {
			return null;
		}
		
		// Entries are sorted before any values are built, so the first-default rule below applies
		// to the first entry after sorting.
		if(picklistModel.isSortValues()) {
			picklistModel.getEntries().sort(TypeUtils.compare(t -> t));
		}

		List<CustomValue> cvs = new ArrayList<>();
		// Each entry becomes an active value whose API name and label are the same text. With
		// entries "Low" and "High" and both options on, the result is High then Low, with High as
		// the default.
		for(int i = 0; i < picklistModel.getEntries().size(); i++) {
			CustomValue cv = new CustomValue();
			cv.setFullName(picklistModel.getEntries().get(i));
			cv.setLabel(picklistModel.getEntries().get(i));
			cv.setIsActive(true);
			if(picklistModel.isFirstDefault() && i == 0) {
				cv.setDefault(true);
			}
			cvs.add(cv);
		}
		
		ValueSetValuesDefinition set = new ValueSetValuesDefinition();
		set.setValue(cvs.toArray(new CustomValue[cvs.size()]));

		return set;
	}

	public Integer getVisibleLines() {
		// Read through its string form and converted back to an Integer.
		return TypeUtils.toInteger(getString("Visible Lines"));		
	}

	public String getSobject() {
		return getString("Object");	
	}

	public PicklistEditModel getPicklistModel() {
		return picklistModel;
	}

	public MetadataEditField setPicklistModel(PicklistEditModel picklistModel) {
		this.picklistModel = picklistModel;
		return this;
	}

	public MetadataEditField deepClone() {
		// The clone gets a new internal id, so equals and hashCode treat it as a different item
		// from its source.
		return JsonMapper.INSTANCE.deepClone(this).setInternalId(UUID.randomUUID().toString());
	}	
}
