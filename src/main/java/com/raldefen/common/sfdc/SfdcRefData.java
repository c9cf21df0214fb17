/*
 * Serves reference lookups on Salesforce: metadata type infos derived once from the MetadataType
 * enum, debug log event types parsed from a fixed pipe-separated table, and membership tests over
 * fixed sobject name lists. The shared INSTANCE builds its two maps lazily in init, which the map
 * getters call first. getMetadataTypeByFolder and the membership tests read only static data and
 * need no init.
 */
package com.raldefen.common.sfdc;

import com.raldefen.common.sfdc.model.LogEventTypeInfo;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Reference data on Salesforce: metadata type infos (built from {@link MetadataType}), debug log
 * event types and lists of sobjects with special behaviour. Names are matched ignoring case.
 */
public class SfdcRefData {
	/**
	 * Shared instance; its maps stay null until init first runs.
	 */
	public static final SfdcRefData INSTANCE = new SfdcRefData();

	/**
	 * A type's documentation link is this prefix plus the lowercased type name and ".htm".
	 */
	private static final String DOC_URL = "https://developer.salesforce.com/docs/atlas.en-us.api_meta.meta/api_meta/meta_";

	/**
	 * Each list is a case-insensitive sorted set, so "apexclass" and "APEXCLASS" both match
	 * ApexClass.
	 */
	private static final Set<String> METADATA_OBJECTS = set("ApexClass", "ApexComponent", "ApexPage", "ApexTrigger",
			"AuraDefinition", "AuraDefinitionBundle", "BusinessProcess", "CustomPermission", "Dashboard", "Document",
			"EmailTemplate", "FlowDefinitionView", "FlowVersionView", "Folder", "Group", "ListView", "PermissionSet",
			"PermissionSetGroup", "Profile", "RecordType", "Report", "StaticResource", "UserRole");
	private static final Set<String> TOOLING_OBJECTS = set("ApexClassMember", "ApexCodeCoverage",
			"ApexCodeCoverageAggregate", "ApexExecutionOverlayAction", "ApexOrgWideCoverage", "ApexTriggerMember",
			"AuraDefinition", "CompactLayout", "CustomField", "CustomObject", "DebugLevel", "EntityDefinition",
			"FieldDefinition", "FlexiPage", "Flow", "FlowDefinition", "Layout", "LightningComponentBundle",
			"LightningComponentResource", "MetadataContainer", "SymbolTable", "TraceFlag", "ValidationRule",
			"WorkflowRule");
	private static final Set<String> NO_QUERY_MORE_OBJECTS = set("ApexTypeImplementor", "ColorDefinition", "DataType",
			"EntityDefinition", "EntityParticle", "FieldDefinition", "IconDefinition", "ListViewChartInstance",
			"OwnerChangeOptionInfo", "PicklistValueInfo", "Publisher", "RelationshipDomain", "RelationshipInfo",
			"SearchLayout", "UserRecordAccess");
	private static final Set<String> CUSTOM_FIELD_OBJECTS = set("Account", "Activity", "Asset", "Campaign",
			"CampaignMember", "Case", "Contact", "ContentVersion", "Contract", "ContractLineItem", "Entitlement", "Event",
			"Idea", "Individual", "Lead", "Location", "Opportunity", "OpportunityLineItem", "Order", "OrderItem",
			"Pricebook2", "PricebookEntry", "Product2", "Quote", "QuoteLineItem", "ServiceContract", "Solution", "Task",
			"User", "WorkOrder", "WorkOrderLineItem");
	private static final Set<String> ACCESS_ENABLED_OBJECTS = set("Account", "Asset", "Campaign", "Case", "Contact",
			"ContentVersion", "Contract", "Document", "Entitlement", "Idea", "Individual", "Lead", "Location",
			"Opportunity", "Order", "Pricebook2", "Product2", "Quote", "ServiceContract", "Solution", "WorkOrder");

	/** type|category|level|description */
	private static final String[] LOG_EVENT_TYPES = { "CODE_UNIT_STARTED|System|All|Start of a unit of code such as a trigger, web service or anonymous block",
			"CODE_UNIT_FINISHED|System|All|End of a unit of code", "EXECUTION_STARTED|System|All|Start of a transaction",
			"EXECUTION_FINISHED|System|All|End of a transaction", "METHOD_ENTRY|Apex Code|Fine|Entry into an Apex method",
			"METHOD_EXIT|Apex Code|Fine|Exit from an Apex method", "CONSTRUCTOR_ENTRY|Apex Code|Fine|Entry into a constructor",
			"CONSTRUCTOR_EXIT|Apex Code|Fine|Exit from a constructor", "STATEMENT_EXECUTE|Apex Code|Finer|An executed statement",
			"VARIABLE_ASSIGNMENT|Apex Code|Finest|Assignment of a value to a variable",
			"VARIABLE_SCOPE_BEGIN|Apex Code|Finest|Declaration of a variable", "USER_DEBUG|Apex Code|Debug|Output of System.debug",
			"EXCEPTION_THROWN|Apex Code|Info|An exception thrown by Apex", "FATAL_ERROR|Apex Code|Error|An unhandled exception ending the transaction",
			"HEAP_ALLOCATE|Apex Code|Finer|Heap memory allocated", "LIMIT_USAGE_FOR_NS|Apex Profiling|Finest|Governor limit usage of a namespace",
			"CUMULATIVE_LIMIT_USAGE|Apex Profiling|Info|Start of the cumulative limit usage summary",
			"CUMULATIVE_LIMIT_USAGE_END|Apex Profiling|Info|End of the cumulative limit usage summary",
			"SOQL_EXECUTE_BEGIN|Database|Info|Start of a SOQL query", "SOQL_EXECUTE_END|Database|Info|End of a SOQL query with the rows returned",
			"SOSL_EXECUTE_BEGIN|Database|Info|Start of a SOSL search", "SOSL_EXECUTE_END|Database|Info|End of a SOSL search",
			"DML_BEGIN|Database|Info|Start of a DML operation", "DML_END|Database|Info|End of a DML operation",
			"CALLOUT_REQUEST|Callout|Info|Request of an HTTP or web service callout", "CALLOUT_RESPONSE|Callout|Info|Response of a callout",
			"VALIDATION_RULE|Validation|Info|A validation rule being evaluated", "VALIDATION_PASS|Validation|Info|A validation rule that passed",
			"VALIDATION_FAIL|Validation|Info|A validation rule that failed", "WF_RULE_EVAL_BEGIN|Workflow|Info|Start of workflow rule evaluation",
			"WF_RULE_EVAL_END|Workflow|Info|End of workflow rule evaluation", "WF_FIELD_UPDATE|Workflow|Info|A field updated by a workflow rule",
			"FLOW_START_INTERVIEW_BEGIN|Workflow|Info|Start of a flow interview", "FLOW_START_INTERVIEW_END|Workflow|Info|End of a flow interview",
			"FLOW_ELEMENT_BEGIN|Workflow|Fine|Start of a flow element", "FLOW_ELEMENT_END|Workflow|Fine|End of a flow element",
			"EMAIL_QUEUE|Apex Code|Info|An email queued for sending", "ENTERING_MANAGED_PKG|Apex Code|Fine|Code running in a managed package" };

	/**
	 * Both stay null until init; metadataTypes is assigned last and serves as the initialised
	 * flag.
	 */
	private Map<String, MetadataTypeInfo> metadataTypes;
	private Map<String, LogEventTypeInfo> logEventTypes;

	/**
	 * Names that differ only in case collapse into one entry.
	 */
	private static Set<String> set(String... names) {
		Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		set.addAll(Arrays.asList(names));
		return set;
	}

	/**
	 * Synchronized and idempotent: the first call builds both maps, and every later call returns
	 * at once.
	 */
	public synchronized void init() {
		if (metadataTypes != null)
			return;
		// LinkedHashMap keeps enum declaration order for getMetadataTypeInfos; unlike the other
		// lookups, keys here match case exactly.
		Map<String, MetadataTypeInfo> infos = new LinkedHashMap<>();
		for (MetadataType type : MetadataType.values()) {
			// Splits the camel-case constant into words, e.g. ApexClass gives "Apex Class" and,
			// through plural, "Apex Classes".
			String label = StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(type.name()), ' ');
			// Both label types read and write the one CustomLabels.labels file.
			boolean labels = type == MetadataType.CustomLabels || type == MetadataType.CustomLabel;
			infos.put(type.name(), new MetadataTypeInfo().setName(type.name()).setLabel(label).setPluralLabel(plural(label))
					.setFolder(type.getFolder()).setExtn(type.getExtn()).setHasMetaXml(type.isHasMetaXml())
					.setInFolders(type.isFolderedType()).setDeprecated(type.isDeprecated())
					.setSupportsWildCards(type.isSupportsWildcards()).setDocumentation(DOC_URL + type.name().toLowerCase() + ".htm")
					.setSingleFile(labels).setSingleFileName(labels ? "CustomLabels.labels" : null));
		}
		// A second pass, because a child's parent info must already be in the map; doing this in
		// the first loop would miss parents declared later in the enum.
		for (MetadataType type : MetadataType.values()) {
			if (type.isChild())
				infos.get(type.name()).setParentName(type.getParent().name()).setParent(infos.get(type.getParent().name()));
		}
		// Case-insensitive keys; a later line with the same type would replace an earlier one.
		Map<String, LogEventTypeInfo> events = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String line : LOG_EVENT_TYPES) {
			// Splits on a literal pipe into type, category, level and description; every entry
			// gets the status Active.
			String[] p = line.split("\\|");
			events.put(p[0], new LogEventTypeInfo(p[0], p[1], p[2], "Active", p[3]));
		}
		// Assigned before metadataTypes, so once the flag field is non-null the log map is already
		// set.
		logEventTypes = events;
		metadataTypes = infos;
	}

	/**
	 * Checked in order: "Apex Class" gives "Apex Classes", "Custom Property" gives "Custom
	 * Properties", "Gateway" gives "Gateways", and a label already ending in s, like "Settings",
	 * is kept.
	 */
	private static String plural(String label) {
		if (label.endsWith("ss") || label.endsWith("ch") || label.endsWith("x"))
			return label + "es";
		if (label.endsWith("y") && !label.endsWith("ay"))
			return label.substring(0, label.length() - 1) + "ies";
		return label.endsWith("s") ? label : label + "s";
	}

	public MetadataTypeInfo getMetadataType(String name) {
		init();
		// Exact-case lookup; unknown names give null.
		return metadataTypes.get(name);
	}

	public List<MetadataTypeInfo> getMetadataTypeInfos() {
		init();
		// A fresh list, so callers can change it without affecting the cached map.
		return new ArrayList<>(metadataTypes.values());
	}

	/**
	 * Type whose components are stored in the given folder, e.g. ApexClass for "classes". For a
	 * folder path such as "reports/MyFolder" the first segment decides, giving the foldered type. A
	 * file path such as "classes/Foo.cls" is no folder and gives null.
	 */
	public MetadataType getMetadataTypeByFolder(String folder) {
		// A null folder becomes "", and one leading slash is dropped, so "/reports/MyFolder"
		// splits into "reports" and "MyFolder".
		String[] names = StringUtils.removeStart(StringUtils.defaultString(folder), "/").split("/");
		for (MetadataType type : MetadataType.values()) {
			// Skips child, deprecated and folder types, and settings-based types other than the
			// settings type itself; a second path segment is accepted only for foldered types, so
			// "classes/Foo.cls" matches nothing.
			if (!type.isChild() && !type.isDeprecated() && !type.isFolderType() && (type.isSettings() || !type.isSettingsBased())
					&& names[0].equals(type.getFolder()) && (names.length == 1 || names.length == 2 && type.isFolderedType()))
				return type;
		}
		// Also reached for an empty or unknown folder name.
		return null;
	}

	public Map<String, LogEventTypeInfo> getLogEventTypes() {
		init();
		return logEventTypes;
	}

	public LogEventTypeInfo getLogEventTypeInfo(String type) {
		// The null guard matters because a map ordered by the case-insensitive comparator throws
		// on a null key.
		return type == null ? null : getLogEventTypes().get(type);
	}

	public boolean isMetadataObject(String sobject) {
		// Null is rejected first for the same reason: contains on a case-insensitive set would
		// throw on null.
		return sobject != null && METADATA_OBJECTS.contains(sobject);
	}

	public boolean isToolingObject(String sobject) {
		return sobject != null && TOOLING_OBJECTS.contains(sobject);
	}

	public boolean isNoQueryMoreObject(String sobject) {
		return sobject != null && NO_QUERY_MORE_OBJECTS.contains(sobject);
	}

	/**
	 * Answered only from the fixed list, not from the org's describe.
	 */
	public boolean canCreateCustomField(String sobject) {
		return sobject != null && CUSTOM_FIELD_OBJECTS.contains(sobject);
	}

	/** Standard objects whose access is set on profiles and permission sets. */
	public boolean isAccessEnabledObject(String sobject) {
		return sobject != null && ACCESS_ENABLED_OBJECTS.contains(sobject);
	}
}
