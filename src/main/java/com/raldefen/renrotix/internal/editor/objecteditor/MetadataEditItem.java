/*
 * Serves as the base for editors that hold metadata settings as a label-to-value map and convert
 * between that map and Salesforce Metadata objects. fromMetadata copies bean properties into the
 * map, matched by the field descriptions' names. toMetadata creates a new instance of the metadata
 * class and writes each described field back through its property setter. Subclasses hook in by
 * overriding set, mapStringToEnum and setMetadataValue, and an item's identity rests only on
 * internalId.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.utils.Utils;
import com.sforce.soap.metadata.Metadata;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MetadataEditItem<T> {
	/**
	 * Keyed by field label. set never stores null; it removes the key instead.
	 */
	private Map<String, Object> values = Dtils.newMapIgnoreCase();
	private List<String> errors = new ArrayList<>();
	
	/**
	 * Random for each instance, and the only input to equals and hashCode.
	 */
	private String internalId = Utils.randomUuid();
	private Class metadataClass;

	public MetadataEditItem(Class metadataClass) {
		this.metadataClass = metadataClass;
	}
	/**
	 * set is overridable, so defaults pass through a subclass override while that subclass's own
	 * fields are still uninitialized.
	 */
	public MetadataEditItem(Class metadataClass, Map<String, Object> defaults) {
		this.metadataClass = metadataClass;
		for(String key : defaults.keySet()) {
			set(key, defaults.get(key));
		}
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public T setValues(Map<String, Object> values) {
		this.values = values;
		return (T) this;
	}

	public List<String> getErrors() {
		return errors;
	}

	public T setErrors(List<String> errors) {
		this.errors = errors;
		return (T) this;
	}

	public String getInternalId() {
		return internalId;
	}

	public T setInternalId(String internalId) {
		this.internalId = internalId;
		return (T) this;
	}

	/**
	 * Indexes the field descriptions by label for getCode, and a repeated label keeps the last
	 * description.
	 */
	protected Map<String, MetadataFieldInfo> getFieldsMap(List<MetadataFieldInfo> fields) {
		Map<String, MetadataFieldInfo> fieldsMap = Dtils.newMapIgnoreCase();
		for(MetadataFieldInfo fld : fields) {
			fieldsMap.put(fld.getLabel(), fld);
		}
		return fieldsMap;
	}
	
	public Object get(String key) {
		return values.get(key);
	}

	public String getString(String key) {
		return TypeUtils.toString(values.get(key));
	}
	
	public int getInt(String key) {
		return TypeUtils.toInteger(get(key), 0);
	}

	public Integer getInteger(String key) {
		return TypeUtils.toInteger(get(key));
	}

	/**
	 * key must be a label present in fieldsMap. When the field has a UI-to-API map, the displayed
	 * value is translated back, and a value with no entry is kept as it is. A null value yields
	 * null, and anything else goes to mapStringToEnum.
	 */
	public <E extends Enum<E>> E getCode(Map<String, MetadataFieldInfo> fieldsMap, String key, Class<E> enumClass) {
		String value = getString(key);
		
		MetadataFieldInfo fld = fieldsMap.get(key);
		// UI values are mapped back to their API values where a mapping exists
		if(fld.getApiUIValueMap() != null) {
			value = Dtils.firstNotBlank(fld.getApiUIValueMap().inverse().get(value), value);
		}
		if(value == null) {
			return null;
		} else {
			return mapStringToEnum(fld, enumClass, value);
		}
	}

	protected <E extends Enum<E>> E mapStringToEnum(MetadataFieldInfo fld, Class<E> enums, String value) {
		return Enum.valueOf(enums, value);
	}

	public boolean getBoolean(String key) {
		return TypeUtils.toBoolean(values.get(key));
	}

	public void clearErrors() {
		this.errors.clear();
	}

	@Override
	public int hashCode() {
		// Only internalId counts, so two items with equal values but different ids are unequal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((internalId == null) ? 0 : internalId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MetadataEditItem<?> other = (MetadataEditItem<?>) obj;
		if (internalId == null) {
			if (other.internalId != null)
				return false;
		} else if (!internalId.equals(other.internalId))
			return false;
		return true;
	}

	/**
	 * Null removes the key, so an absent key and a null value read the same. Returns this for
	 * chaining.
	 */
	public T set(String key, Object value) {
		if(value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		return (T) this;
	}

	public void setApi(String apiName) {
		set("Api", apiName);
	}

	/**
	 * Trims the label, turns each space into an underscore and adds __c when custom, e.g. " Due
	 * Date " with custom gives "Due_Date__c". Other characters are left as they are.
	 */
	public String convertToApi(String label, boolean custom) {
		return label.trim().replace(" ", "_") + (custom?"__c":"");
	}
	
	public String getLabel() {
		return getString("Label");
	}
	
	public String getApi() {
		return getString("Api");
	}

	public boolean isKey(String key, String val) {
		// val must not be null, and the comparison ignores case.
		return val.equalsIgnoreCase(key);
	}

	/**
	 * Only fields whose name matches a property of cvm are copied, and all other labels keep their
	 * current values in the map.
	 */
	public T fromMetadata(List<MetadataFieldInfo> fields, Metadata cvm) {
		Map<String, PropertyDescriptor> pdMap = Utils.getPdMap(cvm);
		for(MetadataFieldInfo fld : fields) {
			if(fld.getName() != null && pdMap.get(fld.getName()) != null) {
				PropertyDescriptor pd = pdMap.get(fld.getName());
				if(pd != null) {
					setEditField(pd, cvm, fld);
				}
			}
		}
		return (T) this;
	}

	
	private void setEditField(PropertyDescriptor pd, Metadata obj, MetadataFieldInfo fld) {
		System.out.println("Setting edit field " + fld.getLabel() + "=" + fld.getName());
		try {
			// enum backed fields are not read back
			if(fld.getEnumClass() == null) {
				// The getter's result is stored under the field's label, and a null result removes
				// that label.
				Object value = pd.getReadMethod().invoke(obj);
				set(fld.getLabel(), value);
			}
		} catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// Reflection failures are rethrown unchecked, with the original exception as cause.
			throw new RuntimeException(e);
		}
	}

	public Metadata toMetadata(List<MetadataFieldInfo> fields) {
		Map<String, MetadataFieldInfo> fieldsMap = getFieldsMap(fields);
		// Field descriptions with a blank name get no property descriptor. setMetadataValue then
		// skips them unless a subclass handles them itself, as MetadataEditField does for the
		// picklist value set.
		Metadata obj = (Metadata) Dtils.newInstance(metadataClass);
		Map<String, PropertyDescriptor> pdMap = Utils.getPdMap(obj);
		for(MetadataFieldInfo fld : fields) {
			setMetadataField(fieldsMap, Dtils.isBlank(fld.getName())?null:pdMap.get(fld.getName()), obj, fld);
		}
		return obj;
	}

	
	protected <E extends Enum<E>> void setMetadataField(Map<String, MetadataFieldInfo> fieldsMap, PropertyDescriptor pd, Metadata obj,
			MetadataFieldInfo fld) {
		try {
			Object value = null;
			// Value selection order: enum fields resolve through getCode, and a non-empty UI map
			// translates the value back, falling back to the raw value. int_ fields convert to
			// Integer, boolean_ fields convert with false as the default, and everything else is
			// passed on as stored.
			if(fld.getEnumClass() != null) {
				value = getCode(fieldsMap, fld.getLabel(), fld.getEnumClass());
			} else if(fld.getApiUIValueMap() != null && !fld.getApiUIValueMap().isEmpty()){
				value = get(fld.getLabel());
				value = Dtils.firstNotNull(fld.getApiUIValueMap().inverse().get(value), value);
			} else if (fld.getType()==DatatableColType.int_) {
				value = TypeUtils.toInteger(get(fld.getLabel()));
			} else {
				value = fld.getType()==DatatableColType.boolean_?TypeUtils.toBoolean(get(fld.getLabel()), false):get(fld.getLabel());
			}
			setMetadataValue(obj, pd, fld, value);
		} catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	
	protected void setMetadataValue(Metadata obj, PropertyDescriptor pd, MetadataFieldInfo fld, Object value)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// A missing property or a null value leaves that property at the default of the newly
		// created object.
		if(pd == null || value == null) {
			return;
		}
		pd.getWriteMethod().invoke(obj, value);
	}
}
