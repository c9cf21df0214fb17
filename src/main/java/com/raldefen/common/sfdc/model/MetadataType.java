/*
 * Describes each supported Metadata API type by its workspace folder, its file suffix and a bit
 * set of traits. Child types instead store a parent type name and the xml tag they sit under, and
 * take their folder and suffix from that parent. The related name is resolved with valueOf on each
 * call, so it must exactly match a constant name or the lookup throws. Foldered and folder types
 * name each other through related, and getFolderType and getFolderedType follow that link. getInfo
 * delegates to SfdcRefData for descriptive data not held in this enum.
 */
package com.raldefen.common.sfdc.model;

import static com.raldefen.common.sfdc.model.MetadataType.F.*;

import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.internal.MetadataUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Metadata API types known to the application, with their workspace folder, file suffix and
 * structure. Child types live inside their parent's file under the given xml tag.
 */
public enum MetadataType {
	/**
	 * Two-argument constants are child types: the first argument is the parent constant's name,
	 * the second the xml tag, and that constructor sets the CHILD flag.
	 */
	ActionOverride("CustomObject", "actionOverrides"),
	AnalyticSnapshot("analyticSnapshots", "snapshot", WILD),
	ApexClass("classes", "cls", META | WILD),
	ApexComponent("components", "component", META | WILD),
	ApexPage("pages", "page", META | WILD),
	ApexTestSuite("testSuites", "testSuite", WILD),
	ApexTrigger("triggers", "trigger", META | WILD),
	AppMenu("appMenus", "appMenu", WILD),
	ApprovalProcess("approvalProcesses", "approvalProcess", WILD),
	AssignmentRules("assignmentRules", "assignmentRules", WILD),
	AssignmentRule("AssignmentRules", "assignmentRule"),
	AssistantRecommendationType("assistantRecommendationTypes", "assistantRecommendationType", DEPRECATED),
	/**
	 * Bundles have no single file suffix, so extn is null.
	 */
	AuraDefinitionBundle("aura", null, BUNDLE | WILD),
	AuthProvider("authproviders", "authprovider", WILD),
	AutoResponseRules("autoResponseRules", "autoResponseRules", WILD),
	AutoResponseRule("AutoResponseRules", "autoResponseRule"),
	BusinessProcess("CustomObject", "businessProcesses"),
	CallCenter("callCenters", "callCenter", WILD),
	Certificate("certs", "crt", META | WILD),
	CompactLayout("CustomObject", "compactLayouts"),
	ConnectedApp("connectedApps", "connectedApp", WILD),
	ContentAsset("contentassets", "asset", META | WILD),
	CspTrustedSite("cspTrustedSites", "cspTrustedSite", WILD),
	CustomApplication("applications", "app", WILD),
	CustomObject("objects", "object", WILD),
	CustomField("CustomObject", "fields"),
	CustomLabels("labels", "labels", WILD | EMPTY_PARENT),
	CustomLabel("CustomLabels", "labels"),
	CustomMetadata("customMetadata", "md", WILD),
	CustomObjectTranslation("objectTranslations", "objectTranslation", WILD),
	CustomPageWebLink("weblinks", "weblink", WILD),
	CustomPermission("customPermissions", "customPermission", WILD),
	CustomSite("sites", "site", WILD),
	CustomTab("tabs", "tab", WILD),
	/**
	 * The fourth argument names the folder type, and DashboardFolder names Dashboard back, so
	 * getFolderType and getFolderedType map each to the other.
	 */
	Dashboard("dashboards", "dashboard", FOLDERED, "DashboardFolder"),
	DashboardFolder("dashboards", null, FOLDER, "Dashboard"),
	DataCategoryGroup("datacategorygroups", "datacategorygroup", WILD),
	Document("documents", null, FOLDERED | META, "DocumentFolder"),
	DocumentFolder("documents", null, FOLDER, "Document"),
	DuplicateRule("duplicateRules", "duplicateRule", WILD),
	EmailFolder("email", null, FOLDER, "EmailTemplate"),
	EmailTemplate("email", "email", FOLDERED | META, "EmailFolder"),
	EscalationRules("escalationRules", "escalationRules", WILD),
	EscalationRule("EscalationRules", "escalationRule"),
	ExternalDataSource("dataSources", "dataSource", WILD),
	FieldSet("CustomObject", "fieldSets"),
	FlexiPage("flexipages", "flexipage", WILD),
	Flow("flows", "flow", WILD),
	FlowDefinition("flowDefinitions", "flowDefinition", WILD),
	GlobalValueSet("globalValueSets", "globalValueSet", WILD),
	GlobalPicklist("globalPicklists", "globalPicklist", DEPRECATED),
	GlobalPicklistValue("GlobalPicklist", "globalPicklistValues"),
	Group("groups", "group", WILD),
	HomePageComponent("homePageComponents", "homePageComponent", WILD),
	HomePageLayout("homePageLayouts", "homePageLayout", WILD),
	Index("CustomObject", "indexes"),
	Layout("layouts", "layout", WILD),
	LightningComponentBundle("lwc", null, BUNDLE | WILD),
	ListView("CustomObject", "listViews"),
	MatchingRules("matchingRules", "matchingRule", WILD),
	MatchingRule("MatchingRules", "matchingRules"),
	NamedCredential("namedCredentials", "namedCredential", WILD),
	Network("networks", "network", WILD),
	PermissionSet("permissionsets", "permissionset", WILD),
	PermissionSetGroup("permissionsetgroups", "permissionsetgroup", WILD),
	PlatformCachePartition("cachePartitions", "cachePartition", WILD),
	Profile("profiles", "profile", WILD),
	Queue("queues", "queue", WILD),
	QuickAction("quickActions", "quickAction", WILD),
	RecordType("CustomObject", "recordTypes"),
	RemoteSiteSetting("remoteSiteSettings", "remoteSite", WILD),
	Report("reports", "report", FOLDERED, "ReportFolder"),
	ReportFolder("reports", null, FOLDER, "Report"),
	ReportType("reportTypes", "reportType", WILD),
	Role("roles", "role", WILD),
	SearchLayouts("CustomObject", "searchLayouts"),
	SharingReason("CustomObject", "sharingReasons"),
	SharingRecalculation("CustomObject", "sharingRecalculations"),
	SharingRules("sharingRules", "sharingRules", WILD | EMPTY_PARENT),
	SharingCriteriaRule("SharingRules", "sharingCriteriaRules"),
	SharingOwnerRule("SharingRules", "sharingOwnerRules"),
	SharingGuestRule("SharingRules", "sharingGuestRules"),
	SharingTerritoryRule("SharingRules", "sharingTerritoryRules"),
	/**
	 * A flags value of 0 makes every trait test false, including wildcard support and the meta
	 * file.
	 */
	StandardValueSet("standardValueSets", "standardValueSet", 0),
	StaticResource("staticresources", "resource", META | WILD),
	ValidationRule("CustomObject", "validationRules"),
	WebLink("CustomObject", "webLinks"),
	Workflow("workflows", "workflow", WILD),
	WorkflowAlert("Workflow", "alerts"),
	WorkflowFieldUpdate("Workflow", "fieldUpdates"),
	WorkflowOutboundMessage("Workflow", "outboundMessages"),
	WorkflowRule("Workflow", "rules"),
	WorkflowTask("Workflow", "tasks"),
	WorkflowKnowledgePublish("Workflow", "knowledgePublishes"),
	WorkflowSend("Workflow", "send"),
	/**
	 * All settings types share the same folder and suffix and differ only by constant name.
	 * isSettingsBased matches every one of them, while isSettings matches only this generic
	 * constant.
	 */
	Settings("settings", "settings", SETTINGS),
	AccountSettings("settings", "settings", SETTINGS),
	ActivitiesSettings("settings", "settings", SETTINGS),
	CaseSettings("settings", "settings", SETTINGS),
	CompanySettings("settings", "settings", SETTINGS),
	ContractSettings("settings", "settings", SETTINGS),
	LightningExperienceSettings("settings", "settings", SETTINGS),
	OpportunitySettings("settings", "settings", SETTINGS),
	OrderSettings("settings", "settings", SETTINGS),
	SecuritySettings("settings", "settings", SETTINGS),
	// Abstract Metadata API classes, kept so that their names parse but never listed
	ArticleType("objects", "object", DEPRECATED),
	Folder(null, null, DEPRECATED),
	FolderShare(null, null, DEPRECATED),
	Metadata(null, null, DEPRECATED),
	MetadataWithContent(null, null, DEPRECATED),
	Package(null, null, DEPRECATED),
	Picklist(null, null, DEPRECATED),
	SharingBaseRule(null, null, DEPRECATED);

	static final class F {
		/**
		 * Each trait is one bit, so traits combine with |, e.g. META | WILD is 3 and tests true
		 * for both. CHILD is set only by the child constructor.
		 */
		static final int META = 1, WILD = 2, FOLDERED = 4, FOLDER = 8, BUNDLE = 16, SETTINGS = 32, DEPRECATED = 64,
				EMPTY_PARENT = 128, CHILD = 256;
	}

	private final String folder;
	private final String extn;
	private final int flags;
	/** Parent type of a child type, the folder type of a foldered type or the foldered type of a folder type. */
	private final String related;
	private final String tag;

	MetadataType(String folder, String extn, int flags) {
		this(folder, extn, flags, null);
	}

	MetadataType(String folder, String extn, int flags, String related) {
		this.folder = folder;
		this.extn = extn;
		this.flags = flags;
		this.related = related;
		// Only child types carry a tag.
		this.tag = null;
	}

	MetadataType(String parent, String tag) {
		this.folder = null;
		this.extn = null;
		// Child types carry no other bits, so isHasMetaXml, isSupportsWildcards and the other
		// trait tests are false for them.
		this.flags = CHILD;
		this.related = parent;
		this.tag = tag;
	}

	private boolean is(int flag) {
		// True when any bit of the given mask is set in flags.
		return (flags & flag) != 0;
	}

	public static boolean isValid(String name) {
		return getType(name) != null;
	}

	/**
	 * Exact name match, or null for an unknown name.
	 */
	public static MetadataType getType(String name) {
		if (name == null)
			return null;
		try {
			// valueOf is case-sensitive, so "apexclass" gives null, not ApexClass.
			return valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public MetadataTypeInfo getInfo() {
		// Looks up the type by its constant name in the shared reference data, so the result
		// depends on what that data holds.
		return SfdcRefData.INSTANCE.getMetadataType(name());
	}

	public String getFolder() {
		// A child type resolves through its parent, e.g. CustomField gives CustomObject's
		// "objects" and GlobalPicklistValue gives "globalPicklists".
		return isChild() ? getParent().getFolder() : folder;
	}

	public String getExtn() {
		return isChild() ? getParent().getExtn() : extn;
	}

	/** Element name of a child type inside its parent's file. */
	public String getTag() {
		return tag;
	}

	public String getFileName(String fullName) {
		return MetadataUtils.getFileName(this, fullName);
	}

	public boolean isHasMetaXml() {
		return is(META);
	}

	public boolean isSupportsWildcards() {
		return is(WILD);
	}

	public boolean isDeprecated() {
		return is(DEPRECATED);
	}

	public boolean isFolderedType() {
		return is(FOLDERED);
	}

	public boolean isFolderType() {
		return is(FOLDER);
	}

	public MetadataType getFolderType() {
		// Only FOLDERED types resolve, e.g. Report gives ReportFolder and ApexClass gives null.
		return isFolderedType() ? valueOf(related) : null;
	}

	public MetadataType getFolderedType() {
		return isFolderType() ? valueOf(related) : null;
	}

	public boolean isBundle() {
		return is(BUNDLE);
	}

	/** Types stored as a directory of files, Aura and LWC bundles. */
	public boolean isAura() {
		return isBundle();
	}

	public boolean isSettingsBased() {
		return is(SETTINGS);
	}

	public boolean isSettings() {
		// Matches only the generic Settings constant, not AccountSettings or the other specific
		// ones.
		return this == Settings;
	}

	public boolean isEmptyParentType() {
		return is(EMPTY_PARENT);
	}

	public boolean isChild() {
		return is(CHILD);
	}

	public MetadataType getParent() {
		// WorkflowRule gives Workflow; any non-child type gives null.
		return isChild() ? valueOf(related) : null;
	}

	/**
	 * A top-level type: neither a child type inside another type's file nor the folder type of a
	 * foldered type (which shares that type's directory).
	 */
	public boolean isParent() {
		return !isChild() && !isFolderType();
	}

	public List<MetadataType> getChildren() {
		// Scans every constant on each call and keeps declaration order, so Workflow gives its
		// seven children from WorkflowAlert to WorkflowSend. A type that no child names gives an
		// empty list.
		return Arrays.stream(values()).filter(t -> t.getParent() == this).collect(Collectors.toList());
	}

	public boolean isDocument() {
		return this == Document;
	}

	public boolean isDashboard() {
		return this == Dashboard;
	}

	public boolean isEmailTemplate() {
		return this == EmailTemplate;
	}

	public boolean isLayout() {
		return this == Layout;
	}

	public boolean isReport() {
		return this == Report;
	}
}
