/*
 * Builds a Salesforce CustomObject metadata definition from key/value edits. The overriding set
 * fills derived values whenever the name type or label changes, and toMetadata then adds a name
 * field built from those stored values to the object produced by the superclass.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.FieldType;
import com.sforce.soap.metadata.Metadata;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MetadataEditObject extends MetadataEditItem<MetadataEditObject>{

	public static final String LABEL = "Label";
	public static final String INTERNAL_SHARING_MODEL = "Internal Sharing Model";
	public static final String EXTERNAL_SHARING_MODEL = "External Sharing Model";
	public static final String DEPLOYMENT_STATUS = "Deployment Status";
	public static final String NAME_TYPE = "Name Type";
	public static final String ENABLE_STREAMING_API = "Enable Streaming Api";
	public static final String ENABLE_BULK_API = "Enable BulkApi";
	public static final String ENABLE_SHARING = "Enable Sharing";
	public static final String PLURAL_LABEL = "Plural Label";
	public static final String AUTO_NUMBER = "Auto Number";
	public static final String STARTING_NUMBER = "Starting Number";
	public static final String NAME_FORMAT = "Name Format";
	public static final String NAME_LABEL = "Name Label";

	public MetadataEditObject(){
		// Default values for sharing, APIs, name field and deployment, passed to the superclass
		// together with the CustomObject class.
		super(CustomObject.class, Dtils.mapOf(
				ENABLE_SHARING, true,
				ENABLE_BULK_API, true,
				ENABLE_STREAMING_API, true,
				NAME_TYPE, "Text",
				NAME_LABEL, "Name",
				DEPLOYMENT_STATUS, "Deployed",
				EXTERNAL_SHARING_MODEL, "Private",
				INTERNAL_SHARING_MODEL, "Read"));
	}
	
	@Override
	public MetadataEditObject set(String key, Object value) {
		// Stored first so that the get and getLabel calls below see the new value; the nested set
		// calls re-enter this override but match neither branch.
		super.set(key, value);
		
		String valueStr = TypeUtils.toString(value);
		if(isKey(key, NAME_TYPE) && AUTO_NUMBER.equalsIgnoreCase(valueStr)){
			if(Dtils.isBlank(get(NAME_FORMAT))){
				// Only fills a blank format, so an explicit one is kept; an API name of
				// "Invoice__c" gives "INV-{0000000000}", and a blank one gives "OBJ-{0000000000}".
				String prefix = Dtils.firstNotBlank(getApi(), "OBJ");
				// An API name shorter than three characters yields a shorter prefix.
				prefix = StringUtils.left(prefix, 3).toUpperCase();
				set(NAME_FORMAT, prefix + "-{0000000000}");
			}
			if(Dtils.isBlank(get(STARTING_NUMBER))){
				set(STARTING_NUMBER, 1);
			}
		}
		
		// Label "Invoice" with blank API name and plural label also sets the API name and the
		// plural label "Invoices".
		if(LABEL.equalsIgnoreCase(key) && Dtils.isNotBlank(getLabel())){
			if(Dtils.isBlank(getApi())){
				setApi(convertToApi(getLabel(), true));
			}
			if(Dtils.isBlank(getString(PLURAL_LABEL))){
				set(PLURAL_LABEL, getLabel()+"s");
			}
		}
		
		return this;
	}
	
	@Override
	public Metadata toMetadata(List<MetadataFieldInfo> fieldInfos) {
		Map<String, MetadataFieldInfo> objFieldMap = getFieldsMap(fieldInfos);
		
		CustomObject meta = (CustomObject)super.toMetadata(fieldInfos);
		// Sets the name field on the object returned by the superclass.
		meta.setNameField(getNameField(objFieldMap));
		
		return meta;
		
	}

	private CustomField getNameField(Map<String, MetadataFieldInfo> objFieldMap) {
		CustomField fld = new CustomField();
		fld.setLabel(getString(NAME_LABEL));
		fld.setType(getCode(objFieldMap, NAME_TYPE, FieldType.class));
		fld.setDisplayFormat(getString(NAME_FORMAT));
		fld.setStartingNumber(getInt(STARTING_NUMBER));
		return fld;
	}
	
	
}
