/*
 * Builds the column definitions for the object and field editor tables and checks edited rows
 * against them. getObjectFields and getFieldFields return lists of MetadataFieldInfo, one per
 * column, giving its label, metadata property name, cell type, width and limits; choice columns
 * also get a map from API value to display text. getFieldFields fills two of those maps from the
 * live Connection. validate walks rows against such a list and rewrites the Api cell in place.
 * getNullFieldsByType and getRequiredFieldsByType key on the display texts of the field Type
 * column, listing which columns do not apply and which must be filled for each type.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import static com.raldefen.common.core.type.TypeUtils.compare;
import static com.raldefen.common.core.utils.Dtils.*;
import static com.raldefen.renrotix.internal.common.datatable.DatatableColType.*;
import static java.util.stream.Collectors.toMap;

import com.raldefen.renrotix.internal.connection.Connection;
import com.google.common.collect.HashBiMap;
import com.sforce.soap.metadata.CustomSettingsType;
import com.sforce.soap.metadata.DeleteConstraint;
import com.sforce.soap.metadata.DeploymentStatus;
import com.sforce.soap.metadata.EncryptedFieldMaskChar;
import com.sforce.soap.metadata.EncryptedFieldMaskType;
import com.sforce.soap.metadata.FieldType;
import com.sforce.soap.metadata.Gender;
import com.sforce.soap.metadata.SetupObjectVisibility;
import com.sforce.soap.metadata.SharingModel;
import com.sforce.soap.metadata.TreatBlanksAs;

import java.util.List;
import java.util.Map;

public class MetadataEditUtils {
	/**
	 * Returns the first problem found as a message, or null when every row passes. Rows are
	 * checked in list order and, within a row, columns in the order of fields, so an earlier error
	 * hides any later one. The items are changed as a side effect: the Api cell is rewritten on
	 * every row reached, even when the call ends up returning an error.
	 */
	public static String validate(List<MetadataFieldInfo> fields, List<? extends MetadataEditItem<?>> items) {
		for(int i=0;i<items.size();i++) {
			MetadataEditItem<?> v = items.get(i);
			// Messages use 1-based row numbers, so the item at index 0 is reported as Row# 1.
			int rowNum = i+1;
			
			for(MetadataFieldInfo fld : fields) {
				// A blank required cell fails at once; an empty Label on the third item gives
				// "Field at Row# 3 needs value for [Label] column".
				if(fld.isRequired() && isBlank(v.get(fld.getLabel())))
					return "Field at Row# "+rowNum+" needs value for ["+fld.getLabel()+"] column";
				
				// val is read before the Api rewrite below and updated by it, so the length check
				// further down measures the stored value, e.g. "My_Field__c" (11 chars), not "My Field".
				String val = v.getString(fld.getLabel());
				
				// normalize the api name into a custom name with the "__c" suffix
				if(fld.getLabel().equals("Api"))
					v.set("Api", val = ensureSuffix(val.replace(" ", "_"), "__c"));
				
				// Columns without a maxLength, and blank cells, skip the length check, so optional
				// empty cells always pass here.
				if(fld.getMaxLength()!=null && isNotBlank(v.get(fld.getLabel()))) {
					// Counts characters, not bytes: a 45-character Label against the limit of 40
					// from getObjectFields gives "Value length of 45 chars for field Label is in
					// Row# 1 exceeds max allowed 40 chars".
					if(val.length()>fld.getMaxLength())
						return "Value length of "+val.length()+" chars for field "+fld.getLabel()+" is in Row# "+rowNum+" exceeds max allowed "+fld.getMaxLength()+" chars";
				}
			}
		}
		// Reached only when no row and column produced a message; an empty item list also ends
		// here.
		return null;
	}
	/**
	 * Column set for custom objects. Each call constructs new MetadataFieldInfo objects, so
	 * changing a returned entry through its setters does not affect lists from other calls.
	 */
	public static List<MetadataFieldInfo> getObjectFields() {
		// The constructor's maxLength is null throughout, and any limit is added afterwards with
		// setMaxLength. Name Type, Name Label, Name Format and Starting Number have a null
		// property name. HashBiMap.create rejects two API values with the same display text, so
		// display texts within each choice map must be distinct.
		List<MetadataFieldInfo> FIELDS = listOf(
				new MetadataFieldInfo("Label", "Label", text, 150, null).setRequired(true).setMaxLength(40),
				new MetadataFieldInfo("Plural Label", "PluralLabel", text, 150, null).setMaxLength(40),
				new MetadataFieldInfo("Api", "FullName", text, 150, null).setRequired(true).setMaxLength(43),
				new MetadataFieldInfo("Description", "Description", text, 200, null).setMaxLength(1000).setTextArea(true),
				new MetadataFieldInfo("Name Type", null, text, 150, null).setApiUIValueMap(HashBiMap.create(mapOf("Text", "Text", "AutoNumber", "Auto Number"))),
				new MetadataFieldInfo("Name Label", null, text, 150, null).setRequired(true),
				new MetadataFieldInfo("Name Format", null, text, 150, null),
				new MetadataFieldInfo("Starting Number", null, int_, 150, null),
				new MetadataFieldInfo("Internal Sharing Model", "SharingModel", text, 100, null).setApiUIValueMap(HashBiMap.create(mapOf("Private", "Private", "Read", "Read", "ReadWrite", "Read Write", "ReadWriteTransfer", "Read Write Transfer", "FullAccess", "Full Access"))).setEnumClass(SharingModel.class),
				new MetadataFieldInfo("External Sharing Model", "ExternalSharingModel", text, 100, null).setApiUIValueMap(HashBiMap.create(mapOf("Private", "Private", "Read", "Read", "ReadWrite", "Read Write", "ReadWriteTransfer", "Read Write Transfer", "FullAccess", "Full Access"))).setEnumClass(SharingModel.class),
				new MetadataFieldInfo("Custom Settings Type", "CustomSettingsType", text, 100, null).setApiUIValueMap(HashBiMap.create(mapOf("List", "List", "Hierarchy", "Hierarchy"))).setEnumClass(CustomSettingsType.class),
				new MetadataFieldInfo("Visibility", "Visibility", text, 100, null).setApiUIValueMap(HashBiMap.create(mapOf("Public", "Public", "Protected", "Protected"))).setEnumClass(SetupObjectVisibility.class),
				new MetadataFieldInfo("Deployment Status", "DeploymentStatus", text, 100, null).setApiUIValueMap(HashBiMap.create(mapOf("Deployed", "Deployed", "InDevelopment", "In Development"))).setEnumClass(DeploymentStatus.class),
				new MetadataFieldInfo("Gender", "Gender", text, 100, null).setApiUIValueMap(HashBiMap.create(mapOf("Masculine", "Masculine", "Feminine", "Feminine", "Neuter", "Neuter", "AnimateMasculine", "Animate Masculine"))).setEnumClass(Gender.class),
				new MetadataFieldInfo("Allow In ChatterGroups", "AllowInChatterGroups", boolean_, 125, null),
				new MetadataFieldInfo("Enable Activities", "EnableActivities", boolean_, 100, null),
				new MetadataFieldInfo("Enable Sharing", "EnableSharing", boolean_, 100, null),
				new MetadataFieldInfo("Enable BulkApi", "EnableBulkApi", boolean_, 100, null),
				new MetadataFieldInfo("Enable Streaming Api", "EnableStreamingApi", boolean_, 125, null),
				new MetadataFieldInfo("Enable Divisions", "EnableDivisions", boolean_, 100, null),
				new MetadataFieldInfo("Enable EnhancedLookup", "EnableEnhancedLookup", boolean_, 150, null),
				new MetadataFieldInfo("Enable Feeds", "EnableFeeds", boolean_, 100, null),
				new MetadataFieldInfo("Enable History", "EnableHistory", boolean_, 100, null),
				new MetadataFieldInfo("Enable Reports", "EnableReports", boolean_, 100, null),
				new MetadataFieldInfo("Enable Search", "EnableSearch", boolean_, 100, null),
				new MetadataFieldInfo("RecordType Track Feed History", "RecordTypeTrackFeedHistory", boolean_, 150, null),
				new MetadataFieldInfo("RecordType Track History", "RecordTypeTrackHistory", boolean_, 150, null)
				);
		
		return FIELDS;
	}

	/**
	 * Column set for custom fields. Each call queries the Connection twice, through getSobjects
	 * and getValueSets, to load the Reference Object and Picklist Value Set choices.
	 */
	public static List<MetadataFieldInfo> getFieldFields(Connection conn) {
		// The display texts in the Type map are the keys looked up in getNullFieldsByType and
		// getRequiredFieldsByType; for example, API value DateTime shows as Date/Time, and that
		// string selects the Date/Time entries. All 22 Type display texts appear as keys in
		// getNullFieldsByType, so renaming one here needs the same change there, and column labels
		// named in those maps must match labels in this list.
		List<MetadataFieldInfo> FIELDS = listOf(
				new MetadataFieldInfo("Object", null, text, 150, null).setRequired(true),
				new MetadataFieldInfo("Type", "Type", text, 150, null).setApiUIValueMap(HashBiMap.create(mapOf("AutoNumber", "Auto Number", "Formula", "Formula", "Checkbox", "Checkbox", "Currency", "Currency", "Date", "Date", "DateTime", "Date/Time", "Email", "Email", "EncryptedText", "Text (Encrypted)", "Html", "Text Area (Rich)", "Location", "Geolocation", "LongTextArea", "Text Area (Long)", "Lookup", "Lookup", "MasterDetail", "Master/Detail", "MultiselectPicklist", "Picklist (Multi-Select)", "Number", "Number", "Percent", "Percent", "Phone", "Phone", "Picklist", "Picklist", "Text", "Text", "TextArea", "Text Area", "Time", "Time", "Url", "Url"))).setEnumClass(FieldType.class).setRequired(true),
				new MetadataFieldInfo("Label", "Label", text, 150, null).setRequired(true),
				new MetadataFieldInfo("Api", "FullName", text, 150, null).setRequired(true),
				new MetadataFieldInfo("Length", "Length", int_, 50, null),
				new MetadataFieldInfo("Precision", "Precision", int_, 75, null),
				new MetadataFieldInfo("Scale", "Scale", int_, 50, null),
				new MetadataFieldInfo("Visible Lines", "visibleLines", int_, 100, null),
				new MetadataFieldInfo("Required", "Required", boolean_, 75, null),
				new MetadataFieldInfo("Default Value", "DefaultValue", text, 200, null),
				new MetadataFieldInfo("Description", "Description", text, 200, null).setTextArea(true),
				new MetadataFieldInfo("InlineHelp Text", "InlineHelpText", text, 200, null).setTextArea(true),
				new MetadataFieldInfo("Reference Object", "ReferenceTo", text, 150, null).setApiUIValueMap(HashBiMap.create(getReferenceToObjects(conn))),
				new MetadataFieldInfo("Child Field Label", "RelationshipLabel", text, 150, null), 
				new MetadataFieldInfo("Child Field Api", "RelationshipName", text, 150, null), // -> relationship name
				new MetadataFieldInfo("Display Format", "DisplayFormat", text, 100, null),
				new MetadataFieldInfo("Formula Return Type", null, text, 200, null).setApiUIValueMap(HashBiMap.create(mapOf("Checkbox", "Checkbox", "Currency", "Currency", "Date", "Date", "DateTime", "Date/Time", "Number", "Number", "Percent", "Percent", "Text", "Text", "Time", "Time"))),
				new MetadataFieldInfo("Formula", "Formula", text, 200, null).setTextArea(true),
				new MetadataFieldInfo("Formula Treat Blank As", "formulaTreatBlanksAs", text, 100, null).setApiUIValueMap(HashBiMap.create(mapOf("BlankAsBlank", "Blank As Blank", "BlankAsZero", "Blank As Zero"))).setEnumClass(TreatBlanksAs.class),
				new MetadataFieldInfo("Picklist Value Set", null, text, 150, null).setApiUIValueMap(HashBiMap.create(getGlobalPicklists(conn))),
				new MetadataFieldInfo("Picklist Values", null, text, 150, null),
				
				// Checkboxes
				new MetadataFieldInfo("Display Location In Decimal", "DisplayLocationInDecimal", boolean_, 200, null),
				new MetadataFieldInfo("External Id", "ExternalId", boolean_, 100, null),
				new MetadataFieldInfo("Unique", "Unique", boolean_, 100, null),
				new MetadataFieldInfo("Case Sensitive", "CaseSensitive", boolean_, 100, null),
				new MetadataFieldInfo("Track Feed History", "TrackFeedHistory", boolean_, 150, null),
				new MetadataFieldInfo("Track History", "TrackHistory", boolean_, 100, null),
				new MetadataFieldInfo("Track Trending", "TrackTrending", boolean_, 100, null),
				new MetadataFieldInfo("Encrypted", "Encrypted", boolean_, 100, null),
				new MetadataFieldInfo("Populate Existing Rows", "PopulateExistingRows", boolean_, 150, null),
				new MetadataFieldInfo("Reparentable Master Detail", "ReparentableMasterDetail", boolean_, 200, null),
				new MetadataFieldInfo("Write Requires Master Read", "WriteRequiresMasterRead", boolean_, 200, null),
				
				// Encrypted text area for Mask
				new MetadataFieldInfo("Mask Char", "MaskChar", text, 100, null).setApiUIValueMap(HashBiMap.create(mapOf("asterisk", "*", "X", "X"))).setEnumClass(EncryptedFieldMaskChar.class),
				new MetadataFieldInfo("Mask Type", "MaskType", text, 100, null).setApiUIValueMap(HashBiMap.create(mapOf("all", "All", "creditCard", "Credit Card", "ssn", "SSN", "lastFour", "Last Four", "sin", "Sin", "nino", "Nino"))).setEnumClass(EncryptedFieldMaskType.class),
				// Lookup
				new MetadataFieldInfo("Delete Constraint", "DeleteConstraint", text, 125, null).setApiUIValueMap(HashBiMap.create(mapOf("Cascade", "Cascade", "Restrict", "Restrict", "SetNull", "Set Null"))).setEnumClass(DeleteConstraint.class)
				);
		return FIELDS;
	}
	
	/**
	 * Returns, per field type label, the field columns that have no value for that type.
	 */
	public static Map<String, List<String>> getNullFieldsByType() {
		// Each list names the columns that are unused for the types it is assigned to, and the
		// lists differ only in what they leave out. Number types keep Precision and Scale, Text
		// keeps Length, long and rich text also keep Visible Lines, and encrypted text keeps
		// Length, Mask Char and Mask Type.
		List<String> numNullFields = listOf("Length", 
				"Delete Constraint", "Formula", "Formula Treat Blank As", "Picklist Value Set", "Reference Object", 
				"Child Field Label", "Child Field Api", "Display Format", "Visible Lines",
				"Mask Char", "Mask Type", "Formula Return Type");
		List<String> boolDatesNonLengthNullFields = listOf("Length", "Precision", "Scale",
				"Delete Constraint", "Formula", "Formula Treat Blank As", "Picklist Value Set", "Reference Object", 
				"Child Field Label", "Child Field Api", "Display Format", "Visible Lines",
				"Mask Char", "Mask Type", "Formula Return Type");
		List<String> textNullFields = listOf("Precision", "Scale",
				"Delete Constraint", "Formula", "Formula Treat Blank As", "Picklist Value Set", "Reference Object", 
				"Child Field Label", "Child Field Api", "Display Format", "Visible Lines",
				"Mask Char", "Mask Type", "Formula Return Type");
		List<String> longTextNullFields = listOf("Precision", "Scale",
				"Delete Constraint", "Formula", "Formula Treat Blank As", "Picklist Value Set", "Reference Object", 
				"Child Field Label", "Child Field Api", "Display Format",
				"Mask Char", "Mask Type", "Formula Return Type");
		List<String> textAreaNullFields = listOf("Length", "Precision", "Scale",
				"Delete Constraint", "Formula", "Formula Treat Blank As", "Picklist Value Set", "Reference Object", 
				"Child Field Label", "Child Field Api", "Display Format", "Visible Lines",
				"Mask Char", "Mask Type", "Formula Return Type");
		List<String> encTextAreaNullFields = listOf("Precision", "Scale",
				"Delete Constraint", "Formula", "Formula Treat Blank As", "Picklist Value Set", "Reference Object", 
				"Child Field Label", "Child Field Api", "Display Format", "Visible Lines",
				"Formula Return Type");
		// Lookup and Master/Detail keep Delete Constraint, Reference Object, Child Field Label and
		// Child Field Api.
		List<String> lookupNullFields = listOf("Length", "Precision", "Scale",
				"Formula", "Formula Treat Blank As", "Picklist Value Set", "Display Format", "Visible Lines",
				"Mask Char", "Mask Type", "Formula Return Type");
		// Geolocation keeps Scale; Picklist keeps Scale and Picklist Value Set, and the
		// multi-select list also keeps Visible Lines.
		List<String> locFields = listOf("Length", "Precision", "Delete Constraint", "Formula", 
				  "Formula Treat Blank As", "Picklist Value Set", "Reference Object", 
				"Child Field Label", "Child Field Api", "Display Format", 
				"Visible Lines", "Mask Char", "Mask Type", "Formula Return Type");
		List<String> pickFields = listOf("Length", "Precision", "Delete Constraint", "Formula", "Formula Treat Blank As", "Reference Object", "Child Field Label", 
				"Child Field Api", "Display Format", "Visible Lines",
				"Mask Char", "Mask Type", "Formula Return Type");
		List<String> mpickFields = listOf("Length", "Precision", "Delete Constraint", "Formula", "Formula Treat Blank As", "Reference Object", "Child Field Label", 
				"Child Field Api", "Display Format",
				"Mask Char", "Mask Type", "Formula Return Type");
		// Formula keeps Precision, Scale, the three formula columns, Picklist Value Set and
		// Visible Lines.
		List<String> formulaFields = listOf("Length", "Delete Constraint", "Reference Object", 
				"Child Field Label", "Child Field Api","Display Format",
				"Mask Char", "Mask Type");
		// Several type keys point at one shared list object, so giving one of those types a
		// different set needs its own list. The inline Auto Number list is the only one that does
		// not hide Display Format, Visible Lines, Mask Char, Mask Type or Formula Return Type.
		Map<String, List<String>> nullableFieldsByType = mapOf(
				/* Field Type Label */"Checkbox", boolDatesNonLengthNullFields,
				"Date", boolDatesNonLengthNullFields,
				"Date/Time", boolDatesNonLengthNullFields,
				"Time", boolDatesNonLengthNullFields,
				
				"Email", boolDatesNonLengthNullFields,
				"Phone", boolDatesNonLengthNullFields,
				"Url", boolDatesNonLengthNullFields,
				
				"Formula", formulaFields,
				"Lookup", lookupNullFields,
				"Master/Detail", lookupNullFields,
				
				"Auto Number", listOf("Length", "Precision","Scale", 
						        "Delete Constraint", "Formula", "Formula Treat Blank As", "Picklist Value Set", "Reference Object", "Child Field Label", "Child Field Api"),
				
				"Currency", numNullFields,
				"Number", numNullFields, 
				"Percent", numNullFields,
				
				"Text", textNullFields, 
				"Text Area", textAreaNullFields,
				"Text Area (Long)", longTextNullFields, 
				"Text Area (Rich)", longTextNullFields, 
				"Text (Encrypted)", encTextAreaNullFields,
				
				"Geolocation", locFields, 
				"Picklist", pickFields,
				"Picklist (Multi-Select)", mpickFields
				); 
		return nullableFieldsByType;
	}
	
	/**
	 * Returns, per Type display text, the columns that must hold a value for that type. Types
	 * without a key, such as Date or Picklist, add nothing beyond the columns marked required in
	 * getFieldFields. For every key, none of its required columns appears in that type's list from
	 * getNullFieldsByType; for example, Formula requires three columns that formulaFields does not
	 * hide. Keeping this rule means no column is both hidden and required.
	 */
	public static Map<String, List<String>> getRequiredFieldsByType() {
		List<String> numReqFields = listOf("Precision", "Scale");
		List<String> textReqFields = listOf("Length");
		List<String> lookupReqFields = listOf("Reference Object", "Child Field Label", "Child Field Api");
		List<String> locReqFields = listOf("Scale");
		List<String> mpickReqFields = listOf("Visible Lines");
		List<String> formulaReqFields = listOf("Formula Return Type", "Formula", "Formula Treat Blank As");
		
		// Text Area has no entry while the other text types require Length; this matches
		// textAreaNullFields, which hides Length.
		Map<String, List<String>> nullableFieldsByType = mapOf(
				/* Field Type Label */"Checkbox", listOf("Default Value"),
				
				"Auto Number", listOf("Display Format"),
				
				"Currency", numReqFields,
				"Number", numReqFields, 
				"Percent", numReqFields,
				
				"Lookup", lookupReqFields,
				"Master/Detail", lookupReqFields,
				
				"Formula", formulaReqFields,
				
				"Text", textReqFields, 
				"Text Area (Long)", textReqFields, 
				"Text Area (Rich)", textReqFields, 
				"Text (Encrypted)", textReqFields,
				
				"Geolocation", locReqFields, 
				"Picklist (Multi-Select)", mpickReqFields
				); 
		return nullableFieldsByType;
	}
	
	/**
	 * Maps each global value set's developer name to its display text; for example, developer name
	 * Colors with master label Colors gives "Global Picklist: Colors (Colors)". toMap throws
	 * IllegalStateException if two sets share a developer name.
	 */
	private static Map<String, String> getGlobalPicklists(Connection conn) {
		Map<String, String> values = conn.getValueSets().stream().collect(toMap(v->v.getDeveloperName(), v->"Global Picklist: "+v.getMasterLabel() + " ("+v.getDeveloperName()+")"));
		// The fixed Custom Values display text cannot equal a generated one, because those all
		// start with "Global Picklist: ". This keeps display texts unique, as the HashBiMap built
		// from this map requires.
		values.put("Custom Values", "Custom Values");
		return values;
	}
	
	/**
	 * Maps the API name of each lookupable object to "Label (Name)" for the Reference Object
	 * choices; for example, Account gives "Account (Account)". toMap throws IllegalStateException
	 * on a repeated name.
	 */
	private static Map<String, String> getReferenceToObjects(Connection conn) {
		Map<String, String> map = conn.getSobjects(false).getSobjects().stream().filter(obj -> obj.getObjectCategory().isLookupable())
				.sorted(compare(v -> v.getLabel()))
				.collect(toMap(v->v.getName(), v->v.getLabel() + " (" + v.getName()+")"));
		return map;
	}
}
