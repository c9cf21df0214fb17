/*
 * Holds one field of an object describe and answers questions about it from its stored flags and
 * type string. Every type check goes through isType, which compares the describe type ignoring
 * case, so a null type matches no check. getTypeDerived turns the type into a setup-style name,
 * getTypeExtended adds sizes or a formula or roll-up wrapper, and getFieldInfoString adds required
 * and read-only flags to that. convertValue uses the same checks to turn raw text into Java
 * values. deriveValues must run after loading, because the picklist methods read the lists without
 * null checks.
 */
package com.raldefen.renrotix.internal.connection.model.sobject;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.SobjectFieldSummaryFilterItem;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;
import com.sforce.soap.tooling.FieldType;
import com.sforce.soap.tooling.SoapType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * One field of an sobject describe. Property names follow the REST describe JSON, which is read
 * straight into this class; the tooling API describe is copied in by SobjectDetailsBuilder. The
 * FieldDefinition flags (compactLayoutable ... workflowFilterable) and the metadata API values
 * (description, summary/rollup) are filled in by enrichment. type is the describe type
 * ("string", "reference", "boolean" ...), and the isType* checks compare against it.
 */
public class SobjectField extends Component implements UILabelProvider {

	/**
	 * Entries are lowercase and isAuditField lowercases the name before the lookup, so
	 * "CreatedById" in any casing matches "createdbyid".
	 */
	private static final Set<String> AUDIT_FIELDS = Set.of("createdbyid", "createddate", "lastmodifiedbyid",
			"lastmodifieddate", "systemmodstamp");
	/**
	 * Compared against the lowercased type, so picklists, ids and lookups count as text too, and a
	 * textarea counts at any length.
	 */
	private static final Set<String> TEXT_TYPES = Set.of("string", "textarea", "email", "phone", "url", "picklist",
			"multipicklist", "combobox", "encryptedstring", "id", "reference");

	private boolean aggregatable;
	private boolean autoNumber;
	private int byteLength;
	private boolean calculated;
	/**
	 * Together with calculated this tells formulas from roll-ups: a formula carries this text, and
	 * a roll-up has calculated set with no formula.
	 */
	private String calculatedFormula;
	/**
	 * Along with the reference type and nillable being false, this is what makes isMasterDetail
	 * true.
	 */
	private boolean cascadeDelete;
	private boolean caseSensitive;
	private String compoundFieldName;
	private String controllerName;
	private boolean createable;
	private boolean custom;
	private String defaultValue;
	private String defaultValueFormula;
	private boolean defaultedOnCreate;
	private boolean dependentPicklist;
	private boolean deprecatedAndHidden;
	/**
	 * Shown by getTypeExtended as the integer size of "int" and "long" fields.
	 */
	private int digits;
	private boolean displayLocationInDecimal;
	private boolean encrypted;
	private boolean externalId;
	/**
	 * A value of "richtextarea" makes a textarea report "Rich Text Area" in getTypeDerived.
	 */
	private String extraTypeInfo;
	private boolean filterable;
	/**
	 * Read directly by getLookupFilterInfo; null means the lookup has no filter.
	 */
	public FilteredLookupInfo filteredLookupInfo;
	private boolean groupable;
	private boolean highScaleNumber;
	private boolean htmlFormatted;
	private boolean idLookup;
	private String inlineHelpText;
	private String label;
	/**
	 * For textareas, a length above 255 makes the field long text. For string, textarea, encrypted
	 * string and url fields it is the number shown in brackets by getTypeExtended.
	 */
	private int length;
	private String mask;
	private String maskType;
	private boolean nameField;
	private boolean namePointing;
	/**
	 * Feeds both isRequired and isMasterDetail, so a nillable reference with cascade delete still
	 * counts as a Lookup.
	 */
	private boolean nillable;
	private boolean permissionable;
	/**
	 * Starts empty, but setPicklistValues accepts null. deriveValues then restores an empty list,
	 * which getPicklistValueCount and getPicklistValue rely on.
	 */
	private List<PicklistValue> picklistValues = new ArrayList<>();
	private boolean polymorphicForeignKey;
	/**
	 * Total digits including the scale; getTypeExtended subtracts scale to show the digits before
	 * the point, so precision 18 and scale 2 give "(16, 2)".
	 */
	private int precision;
	private boolean queryByDistance;
	private String referenceTargetField;
	/**
	 * Every target object of a lookup, several for a polymorphic one; getTypeExtended joins them
	 * with commas.
	 */
	private List<String> referenceTo = new ArrayList<>();
	private String relationshipName;
	/**
	 * Stays null when the describe gives no order.
	 */
	private Integer relationshipOrder;
	private boolean restrictedDelete;
	private boolean restrictedPicklist;
	private int scale;
	private boolean searchPrefilterable;
	/**
	 * Filled either from the JSON string or from the tooling SoapType through the setSoapType
	 * overloads.
	 */
	private String soapType;
	private boolean sortable;
	/**
	 * Compared ignoring case by isType, and lowercased in getTypeDerived and isTypeTextBased.
	 */
	private String type;
	private boolean unique;
	private boolean updateable;
	private boolean writeRequiresMasterRead;

	// from FieldDefinition (tooling API)
	private boolean compactLayoutable;
	private boolean fieldHistoryTracked;
	private boolean indexed;
	private boolean listFilterable;
	private boolean listSortable;
	private boolean listVisible;
	private boolean workflowFilterable;

	// from the metadata API
	private String description;
	private String summarizedField;
	private String summaryForeignKey;
	private String summaryOperation;
	private List<SobjectFieldSummaryFilterItem> summaryFilterItems;
	private String rollupFormula;

	private String documentation;
	/** Name of the owning object, in its original case. */
	private String sobject;
	/**
	 * Back link to the owning describe, set through setObject; isOrgLocal falls back to its
	 * connection when the field has none of its own.
	 */
	private transient SobjectDetails object;

	/**
	 * Plain accessors for the describe and enrichment values; rules that combine them are in the
	 * derived methods further down.
	 */
	public boolean isAggregatable() { return aggregatable; }
	public void setAggregatable(boolean aggregatable) { this.aggregatable = aggregatable; }
	public boolean isAutoNumber() { return autoNumber; }
	public void setAutoNumber(boolean autoNumber) { this.autoNumber = autoNumber; }
	public int getByteLength() { return byteLength; }
	public void setByteLength(int byteLength) { this.byteLength = byteLength; }
	public boolean isCalculated() { return calculated; }
	public void setCalculated(boolean calculated) { this.calculated = calculated; }
	public String getCalculatedFormula() { return calculatedFormula; }
	public boolean isCascadeDelete() { return cascadeDelete; }
	public void setCascadeDelete(boolean cascadeDelete) { this.cascadeDelete = cascadeDelete; }
	public boolean isCaseSensitive() { return caseSensitive; }
	public void setCaseSensitive(boolean caseSensitive) { this.caseSensitive = caseSensitive; }
	public String getCompoundFieldName() { return compoundFieldName; }
	public void setCompoundFieldName(String compoundFieldName) { this.compoundFieldName = compoundFieldName; }
	public String getControllerName() { return controllerName; }
	public void setControllerName(String controllerName) { this.controllerName = controllerName; }
	public boolean isCreateable() { return createable; }
	public void setCreateable(boolean createable) { this.createable = createable; }
	public boolean isCustom() { return custom; }
	public void setCustom(boolean custom) { this.custom = custom; }
	public String getDefaultValue() { return defaultValue; }
	public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
	public String getDefaultValueFormula() { return defaultValueFormula; }
	public void setDefaultValueFormula(String defaultValueFormula) { this.defaultValueFormula = defaultValueFormula; }
	public boolean isDefaultedOnCreate() { return defaultedOnCreate; }
	public void setDefaultedOnCreate(boolean defaultedOnCreate) { this.defaultedOnCreate = defaultedOnCreate; }
	public boolean isDependentPicklist() { return dependentPicklist; }
	public void setDependentPicklist(boolean dependentPicklist) { this.dependentPicklist = dependentPicklist; }
	public boolean isDeprecatedAndHidden() { return deprecatedAndHidden; }
	public void setDeprecatedAndHidden(boolean deprecatedAndHidden) { this.deprecatedAndHidden = deprecatedAndHidden; }
	public int getDigits() { return digits; }
	public void setDigits(int digits) { this.digits = digits; }
	public boolean isDisplayLocationInDecimal() { return displayLocationInDecimal; }
	public void setDisplayLocationInDecimal(boolean displayLocationInDecimal) { this.displayLocationInDecimal = displayLocationInDecimal; }
	public boolean isEncrypted() { return encrypted; }
	public void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }
	public boolean isExternalId() { return externalId; }
	public void setExternalId(boolean externalId) { this.externalId = externalId; }
	public String getExtraTypeInfo() { return extraTypeInfo; }
	public void setExtraTypeInfo(String extraTypeInfo) { this.extraTypeInfo = extraTypeInfo; }
	public boolean isFilterable() { return filterable; }
	public void setFilterable(boolean filterable) { this.filterable = filterable; }
	public boolean isGroupable() { return groupable; }
	public void setGroupable(boolean groupable) { this.groupable = groupable; }
	public boolean isHighScaleNumber() { return highScaleNumber; }
	public void setHighScaleNumber(boolean highScaleNumber) { this.highScaleNumber = highScaleNumber; }
	public boolean isHtmlFormatted() { return htmlFormatted; }
	public void setHtmlFormatted(boolean htmlFormatted) { this.htmlFormatted = htmlFormatted; }
	public boolean isIdLookup() { return idLookup; }
	public void setIdLookup(boolean idLookup) { this.idLookup = idLookup; }
	public String getInlineHelpText() { return inlineHelpText; }
	public void setInlineHelpText(String inlineHelpText) { this.inlineHelpText = inlineHelpText; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public String getMask() { return mask; }
	public void setMask(String mask) { this.mask = mask; }
	public String getMaskType() { return maskType; }
	public void setMaskType(String maskType) { this.maskType = maskType; }
	public boolean isNameField() { return nameField; }
	public void setNameField(boolean nameField) { this.nameField = nameField; }
	public boolean isNamePointing() { return namePointing; }
	public void setNamePointing(boolean namePointing) { this.namePointing = namePointing; }
	public boolean isNillable() { return nillable; }
	public void setNillable(boolean nillable) { this.nillable = nillable; }
	public boolean isPermissionable() { return permissionable; }
	public void setPermissionable(boolean permissionable) { this.permissionable = permissionable; }
	public List<PicklistValue> getPicklistValues() { return picklistValues; }
	public void setPicklistValues(List<PicklistValue> picklistValues) { this.picklistValues = picklistValues; }
	public boolean isPolymorphicForeignKey() { return polymorphicForeignKey; }
	public int getPrecision() { return precision; }
	public void setPrecision(int precision) { this.precision = precision; }
	public boolean isQueryByDistance() { return queryByDistance; }
	public String getReferenceTargetField() { return referenceTargetField; }
	public void setReferenceTargetField(String referenceTargetField) { this.referenceTargetField = referenceTargetField; }
	public List<String> getReferenceTo() { return referenceTo; }
	public void setReferenceTo(List<String> referenceTo) { this.referenceTo = referenceTo; }
	public String getRelationshipName() { return relationshipName; }
	public void setRelationshipName(String relationshipName) { this.relationshipName = relationshipName; }
	public Integer getRelationshipOrder() { return relationshipOrder; }
	public void setRelationshipOrder(Integer relationshipOrder) { this.relationshipOrder = relationshipOrder; }
	public boolean isRestrictedDelete() { return restrictedDelete; }
	public void setRestrictedDelete(boolean restrictedDelete) { this.restrictedDelete = restrictedDelete; }
	public boolean isRestrictedPicklist() { return restrictedPicklist; }
	public void setRestrictedPicklist(boolean restrictedPicklist) { this.restrictedPicklist = restrictedPicklist; }
	public int getScale() { return scale; }
	public void setScale(int scale) { this.scale = scale; }
	public boolean isSearchPrefilterable() { return searchPrefilterable; }
	public String getSoapType() { return soapType; }
	public boolean isSortable() { return sortable; }
	public void setSortable(boolean sortable) { this.sortable = sortable; }
	public String getType() { return type; }
	public boolean isUnique() { return unique; }
	public void setUnique(boolean unique) { this.unique = unique; }
	public boolean isUpdateable() { return updateable; }
	public void setUpdateable(boolean updateable) { this.updateable = updateable; }
	public boolean isWriteRequiresMasterRead() { return writeRequiresMasterRead; }
	public void setWriteRequiresMasterRead(boolean writeRequiresMasterRead) { this.writeRequiresMasterRead = writeRequiresMasterRead; }
	public boolean isCompactLayoutable() { return compactLayoutable; }
	public void setCompactLayoutable(boolean compactLayoutable) { this.compactLayoutable = compactLayoutable; }
	public boolean isFieldHistoryTracked() { return fieldHistoryTracked; }
	public void setFieldHistoryTracked(boolean fieldHistoryTracked) { this.fieldHistoryTracked = fieldHistoryTracked; }
	public boolean isIndexed() { return indexed; }
	public void setIndexed(boolean indexed) { this.indexed = indexed; }
	public boolean isListFilterable() { return listFilterable; }
	public void setListFilterable(boolean listFilterable) { this.listFilterable = listFilterable; }
	public boolean isListSortable() { return listSortable; }
	public void setListSortable(boolean listSortable) { this.listSortable = listSortable; }
	public boolean isListVisible() { return listVisible; }
	public void setListVisible(boolean listVisible) { this.listVisible = listVisible; }
	public boolean isWorkflowFilterable() { return workflowFilterable; }
	public void setWorkflowFilterable(boolean workflowFilterable) { this.workflowFilterable = workflowFilterable; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getSummarizedField() { return summarizedField; }
	public void setSummarizedField(String summarizedField) { this.summarizedField = summarizedField; }
	public String getSummaryForeignKey() { return summaryForeignKey; }
	public void setSummaryForeignKey(String summaryForeignKey) { this.summaryForeignKey = summaryForeignKey; }
	public String getSummaryOperation() { return summaryOperation; }
	public void setSummaryOperation(String summaryOperation) { this.summaryOperation = summaryOperation; }
	public List<SobjectFieldSummaryFilterItem> getSummaryFilterItems() { return summaryFilterItems; }
	public void setSummaryFilterItems(List<SobjectFieldSummaryFilterItem> summaryFilterItems) { this.summaryFilterItems = summaryFilterItems; }
	public String getRollupFormula() { return rollupFormula; }
	public void setRollupFormula(String rollupFormula) { this.rollupFormula = rollupFormula; }
	public String getDocumentation() { return documentation; }
	public void setDocumentation(String documentation) { this.documentation = documentation; }
	public String getSobject() { return sobject; }
	public void setSobject(String sobject) { this.sobject = sobject; }
	public SobjectDetails getObject() { return object; }
	public void setObject(SobjectDetails object) { this.object = object; }

	/**
	 * With two setType overloads, this annotation marks the String one as the setter Jackson uses
	 * for the JSON type property.
	 */
	@JsonProperty
	public void setType(String type) { this.type = type; }
	/** Tooling API describe type, stored as its wire value, e.g. "boolean". */
	public void setType(FieldType type) { this.type = type == null ? null : type.toString(); }
	/**
	 * Marks the String overload as the one Jackson uses for the JSON soapType property.
	 */
	@JsonProperty
	public void setSoapType(String soapType) { this.soapType = soapType; }
	/** Tooling API SOAP type, stored as its wire value, e.g. "xsd:string". */
	public void setSoapType(SoapType soapType) { this.soapType = soapType == null ? null : soapType.toString(); }

	/**
	 * Lists never null and the namespace taken from the name ("ns__Field__c" gives "ns"). Run on
	 * every copy loaded from disk or the server.
	 */
	public void deriveValues() {
		// A describe or cached copy may hold null here, and getPicklistValueCount and
		// getPicklistValue call methods on the list without checking.
		if (picklistValues == null)
			picklistValues = new ArrayList<>();
		// Restores an empty list so the lookup checks can treat a field with no targets like any
		// other.
		if (referenceTo == null)
			referenceTo = new ArrayList<>();
		// An existing namespace is kept; only an unset one is taken from the name.
		if (getNamespace() == null)
			setNamespace(MetadataUtils.getNamespaceFromName(getName()));
	}

	/**
	 * Gives the label followed by the API name in brackets.
	 */
	@Override
	@JsonIgnore
	public String getUILabel() { return label + " (" + getName() + ")"; }

	/**
	 * Read access is always shown: a field that is only createable gives "CR", and one that is
	 * both createable and updateable gives "CRU".
	 */
	@JsonIgnore public String getCrud() { return (createable ? "C" : "") + "R" + (updateable ? "U" : ""); }
	/** Must be given when creating a record: not nillable and not defaulted by the server. */
	@JsonIgnore public boolean isRequired() { return createable && !nillable && !defaultedOnCreate; }
	/**
	 * The describe has no master-detail flag, so the type is inferred. A reference that cascades
	 * deletes and cannot be empty is treated as master-detail.
	 */
	@JsonIgnore public boolean isMasterDetail() { return isTypeReference() && cascadeDelete && !nillable; }

	/**
	 * Both conditions are needed, because roll-ups also have calculated set but carry no formula
	 * text.
	 */
	private boolean isFormula() {
		return calculated && calculatedFormula != null;
	}

	/**
	 * True only for formula fields whose result type is boolean.
	 */
	@JsonIgnore public boolean isFormulaBooleanField() { return isFormula() && isTypeBoolean(); }
	/** Roll-up summaries are calculated without a formula. */
	@JsonIgnore public boolean isRollupField() { return calculated && calculatedFormula == null && !autoNumber; }
	/** Fields not worth fetching when listing records: files, compound, long text and hidden ones. */
	@JsonIgnore
	public boolean isUnimportantField() {
		// Long text here means a textarea longer than 255, as checked by isTypeLongText;
		// geolocation fields are matched by their describe type "location".
		return isTypeBase64() || isTypeAddress() || isType("location") || isTypeLongText() || deprecatedAndHidden;
	}

	/**
	 * A field with no name is never an audit field.
	 */
	@JsonIgnore public boolean isAuditField() { return getName() != null && AUDIT_FIELDS.contains(getName().toLowerCase()); }
	/**
	 * The rule for system fields lives in Utils and is applied to the API name.
	 */
	@JsonIgnore public boolean isSystemField() { return Utils.isSystemField(getName()); }

	/** Fields without a namespace, or with the org's own, belong to the org rather than a package. */
	@JsonIgnore
	public boolean isOrgLocal() {
		// A blank namespace settles it without needing a connection.
		if (Dtils.isBlank(getNamespace()))
			return true;
		// The field's own connection wins, then the owning object's; with neither, the result is
		// false, because the org namespace cannot be checked.
		Connection conn = getConnection() != null ? getConnection() : object == null ? null : object.getConnection();
		return conn != null && MetadataUtils.isOrgLocal(conn.getOrgNamespace(), getNamespace());
	}

	/**
	 * Only the record's own Id field has type "id"; lookups have type "reference" and are not
	 * matched here.
	 */
	@JsonIgnore public boolean isId() { return isType("id"); }
	@JsonIgnore public boolean isReference() { return isTypeReference(); }

	/**
	 * True when any of the given names equals the type ignoring case. The given names must not be
	 * null, while a null type simply matches none of them.
	 */
	private boolean isType(String... types) {
		for (String t : types) {
			if (t.equalsIgnoreCase(type))
				return true;
		}
		return false;
	}

	@JsonIgnore public boolean isTypeReference() { return isType("reference"); }
	/** Values are Salesforce ids: the id field and lookups. */
	@JsonIgnore public boolean isTypeSfId() { return isType("id", "reference"); }
	@JsonIgnore public boolean isTypeBoolean() { return isType("boolean"); }
	@JsonIgnore public boolean isTypeDate() { return isType("date"); }
	@JsonIgnore public boolean isTypeDatetime() { return isType("datetime"); }
	@JsonIgnore public boolean isTypePicklist() { return isType("picklist"); }
	@JsonIgnore public boolean isTypeMultiPicklist() { return isType("multipicklist"); }
	/**
	 * Combobox counts as picklist based, so getPicklistValueCount reports its values too.
	 */
	@JsonIgnore public boolean isTypePicklistBased() { return isType("picklist", "multipicklist", "combobox"); }
	/** Text areas longer than 255, which covers long and rich text areas. */
	@JsonIgnore public boolean isTypeLongText() { return isType("textarea") && length > 255; }
	@JsonIgnore public boolean isTypeBase64() { return isType("base64"); }
	@JsonIgnore public boolean isTypeAddress() { return isType("address"); }
	@JsonIgnore public boolean isTypeDouble() { return isType("double"); }
	@JsonIgnore public boolean isTypeInteger() { return isType("int"); }
	@JsonIgnore public boolean isTypePercentage() { return isType("percent"); }
	@JsonIgnore public boolean isTypePhone() { return isType("phone"); }
	@JsonIgnore public boolean isTypeUrl() { return isType("url"); }
	/**
	 * Both integer describe types; isTypeInteger on its own matches only "int".
	 */
	@JsonIgnore public boolean isTypeIntBased() { return isType("int", "long"); }
	/**
	 * Currency and percent sit with double, so convertValue turns them into Double and
	 * getTypeExtended shows them with precision and scale.
	 */
	@JsonIgnore public boolean isTypeDoubleBased() { return isType("double", "currency", "percent"); }
	@JsonIgnore public boolean isTypeNumberBased() { return isTypeIntBased() || isTypeDoubleBased(); }
	/** Types whose values are plain strings, ids and lookups included. */
	@JsonIgnore public boolean isTypeTextBased() { return type != null && TEXT_TYPES.contains(type.toLowerCase()); }

	/**
	 * The data type as Salesforce setup names it, without sizes: "Text", "Lookup", "Date/Time" ...
	 * Formulas and roll-ups give the type of their result.
	 */
	@JsonIgnore
	public String getTypeDerived() {
		// Checked before the type switch so an auto number never reports as Text.
		if (autoNumber)
			return "Auto Number";
		// defaultString turns a null type into "", which falls to the default branch and
		// capitalizes to "".
		String t = StringUtils.defaultString(type).toLowerCase();
		switch (t) {
		case "id": return "Id";
		// The split between the two names follows isMasterDetail.
		case "reference": return isMasterDetail() ? "Master-Detail" : "Lookup";
		case "string": return "Text";
		case "textarea":
			// Rich text is recognized before the length check. A plain textarea of length 32768
			// gives "Long Text Area" and one of length 255 gives "Text Area".
			if ("richtextarea".equalsIgnoreCase(extraTypeInfo) || htmlFormatted)
				return "Rich Text Area";
			return length > 255 ? "Long Text Area" : "Text Area";
		case "encryptedstring": return "Text (Encrypted)";
		// Currency and percent are not listed here, so the default branch names them "Currency"
		// and "Percent".
		case "int": case "long": case "double": return "Number";
		case "boolean": return "Checkbox";
		case "datetime": return "Date/Time";
		case "url": return "URL";
		case "multipicklist": return "Picklist (Multi-Select)";
		case "base64": return "File";
		case "location": return "Geolocation";
		// Covers the remaining types by capitalizing them, e.g. "date" gives "Date", "picklist"
		// gives "Picklist" and "email" gives "Email".
		default: return StringUtils.capitalize(t);
		}
	}

	/**
	 * The type with its sizes, as in the setup field list: "Text(80)", "Number(16, 2)",
	 * "Lookup(Account)", "Formula (Currency)", "Roll-Up Summary (Number)".
	 */
	@JsonIgnore
	public String getTypeExtended() {
		// Computed first so the formula and roll-up cases can wrap the result type.
		String base = getTypeDerived();
		// Auto numbers carry no size.
		if (autoNumber)
			return base;
		// Tested before the size cases, so a currency formula gives "Formula (Currency)" and not
		// "Currency(16, 2)".
		if (isFormula())
			return "Formula (" + base + ")";
		if (isRollupField())
			return "Roll-Up Summary (" + base + ")";
		// referenceTo can still be null if deriveValues has not run, hence the guard. Targets User
		// and Group give "Lookup(User, Group)".
		if (isTypeReference())
			return base + "(" + String.join(", ", referenceTo == null ? List.of() : referenceTo) + ")";
		// Integer types always show a scale of 0, e.g. digits 18 gives "Number(18, 0)".
		if (isTypeIntBased())
			return base + "(" + digits + ", 0)";
		// Precision 18 with scale 2 on a currency field gives "Currency(16, 2)".
		if (isTypeDoubleBased())
			return base + "(" + (precision - scale) + ", " + scale + ")";
		// Long and rich text areas land here too, e.g. "Long Text Area(32768)".
		if (isType("string", "textarea", "encryptedstring", "url"))
			return base + "(" + length + ")";
		return base;
	}

	/** Short description shown next to the field name in result grids: type, required, read-only. */
	@JsonIgnore
	public String getFieldInfoString() {
		// Read-only only when the field is neither createable nor updateable, e.g. "Text(80),
		// required" or "Formula (Number), read-only".
		return getTypeExtended() + (isRequired() ? ", required" : "") + (!updateable && !createable ? ", read-only" : "");
	}

	/** "Required"/"Optional" filter, followed by the fields it depends on; null without a filter. */
	@JsonIgnore
	public String getLookupFilterInfo() {
		if (filteredLookupInfo == null)
			return null;
		// optionalFilter is a Boolean, so both null and false give "Required".
		String info = Boolean.TRUE.equals(filteredLookupInfo.optionalFilter) ? "Optional" : "Required";
		// The controlling fields are appended in brackets only when there are any, e.g. "Optional
		// (A, B)".
		if (filteredLookupInfo.controllingFields != null && !filteredLookupInfo.controllingFields.isEmpty())
			info += " (" + String.join(", ", filteredLookupInfo.controllingFields) + ")";
		return info;
	}

	/** Number of picklist values for picklist based fields, null for the others. */
	@JsonIgnore public Integer getPicklistValueCount() { return isTypePicklistBased() ? picklistValues.size() : null; }

	/** The entry with this value, ignoring case, or null. */
	public PicklistValue getPicklistValue(String value) {
		// Returns the first match in describe order.
		return picklistValues.stream().filter(pv -> Dtils.equalsIgnoreCase(pv.getValue(), value))
				.findFirst().orElse(null);
	}

	/**
	 * Converts a raw value (JSON or CSV text) to the Java type of this field: Boolean, Integer,
	 * Long, Double, LocalDate or ZonedDateTime. Other types and null are returned as they are.
	 */
	public Object convertValue(Object value) {
		// Each check below matches a distinct type, so at most one conversion applies.
		if (value == null)
			return null;
		// Conversion is done by TypeUtils from whatever raw form the value arrives in.
		if (isTypeBoolean())
			return TypeUtils.toBoolean(value);
		if (isTypeInteger())
			return TypeUtils.toInteger(value);
		// "long" needs its own branch because isTypeInteger matches only "int".
		if (isType("long"))
			return TypeUtils.toLong(value);
		// Currency and percent are converted to Double along with double.
		if (isTypeDoubleBased())
			return TypeUtils.toDouble(value);
		if (isTypeDate())
			return TypeUtils.toDate(value);
		if (isTypeDatetime())
			return TypeUtils.toDateTime(value);
		// Text, picklist, id and reference values come back unchanged.
		return value;
	}

	/** Equal when they name the same field of the same object. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof SobjectField))
			return false;
		SobjectField other = (SobjectField) obj;
		// Only the owning object name and field name are compared, case-sensitively, so two copies
		// of the same field from different loads are equal even if their flags differ.
		return Objects.equals(sobject, other.sobject) && Objects.equals(getName(), other.getName());
	}

	@Override
	public int hashCode() { return Objects.hash(sobject, getName()); }

	@Override
	public String toString() {
		// Only the API name, which is what lists and combos show for the field.
		return getName();
	}
}
