/*
 * Builds and caches the type lists shown in metadata type pickers, along with a map from each
 * displayed label back to its metadata type and a list of wildcard ("*") retrieve resources. Each
 * public getter checks its own cached field and, when that field is null, calls initTypes.
 * initTypes rebuilds every list and the map together, so one call fills the whole cache.
 * clearCache nulls all cached fields and empties the force-request record, so the next getter
 * rebuilds from MetadataType.values(). add is the one path that appends a label to a list and
 * registers it in the map.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MetadataTypesHandler {
	/**
	 * Special entries placed at the top of the extended list; add receives no MetadataType for
	 * them.
	 */
	public static final String WILDCARDS = "Wildcards";
	public static final String SELECTED = "Selected";
	public static final String SELECT_MULTIPLE = "Select Multiple";

	/**
	 * add refuses to list or map any of these types, whether they come from the popular, foldered
	 * or supported lists; isIgnored checks a separate, overlapping set in the main loop.
	 */
	private List<MetadataType> IGNORED_TYPES = Dtils.listOf(//
			MetadataType.ActionOverride, //
			MetadataType.SharingRecalculation, //
			MetadataType.SearchLayouts, //
			MetadataType.FlowDefinition, //
			MetadataType.GlobalPicklist, //
			MetadataType.GlobalPicklistValue, //
			MetadataType.Picklist, //
			MetadataType.AssistantRecommendationType, //
			MetadataType.Folder, //
			MetadataType.FolderShare, //
			MetadataType.Metadata, //
			MetadataType.MetadataWithContent, //
			MetadataType.Package, //
			MetadataType.ArticleType, //
			MetadataType.SharingRules, //
			MetadataType.SharingBaseRule//
	);

	private Map<MetadataType, Boolean> forceRequested = new HashMap<>();

	/**
	 * Returns true the first time a type is seen and false on every later call until clearCache
	 * empties the map, so two calls with ApexClass give true, then false.
	 */
	public boolean isForceRequest(MetadataType type) {
		if (forceRequested.containsKey(type))
			return false;
		forceRequested.put(type, true);
		return true;
	}

	public void clearCache() {
		extendedTypesList = null;
		forceRequested.clear();
		popularAndSupportedTypesList = null;
		popularTypesList = null;
		folderedTypesList = null;
		specialTypesList = null;
		supprtedTypesList = null;
		typesListWithoutWildcards = null;
		typesMap = null;
		wildcardResources = null;
	}

	public List<MetadataResource> getWildcardResources() {
		if (wildcardResources == null) {
			initTypes();
		}
		return wildcardResources;
	}

	/**
	 * Both lists are rebuilt together in initTypes; passing false returns the copy without the
	 * Wildcards entry.
	 */
	public List<String> getExtendedTypesList(boolean includeWildcards) {
		if (extendedTypesList == null) {
			initTypes();
		}
		return includeWildcards ? extendedTypesList : typesListWithoutWildcards;
	}

	/**
	 * Keys are stored trimmed, so an indented child label still finds its type; a name that is not
	 * in the map returns null, and a null name throws on trim.
	 */
	public List<MetadataType> getTypes(String name) {
		if (typesMap == null) {
			initTypes();
		}
		return typesMap.get(name.trim());
	}

	public List<String> getSupprtedTypesList() {
		if (supprtedTypesList == null) {
			initTypes();
		}
		return supprtedTypesList;
	}

	public List<String> getFolderedTypesList() {
		if (folderedTypesList == null) {
			initTypes();

		}
		return folderedTypesList;
	}

	private void initTypes() {
		// Every cache is replaced in the same call, so the lists and typesMap come from one build.
		specialTypesList = new ArrayList<>();
		popularTypesList = new ArrayList<>();
		supprtedTypesList = new ArrayList<>();
		extendedTypesList = new ArrayList<>();
		folderedTypesList = new ArrayList<>();
		popularAndSupportedTypesList = new ArrayList<>();
		typesMap = new HashMap<>();
		wildcardResources = new ArrayList<>();
		add(specialTypesList, SELECTED, null);
		add(specialTypesList, WILDCARDS, null);
		add(specialTypesList, SELECT_MULTIPLE, null);
		add(popularTypesList, MetadataType.ApexClass.getInfo().getLabel(), MetadataType.ApexClass);
		add(popularTypesList, MetadataType.AuraDefinitionBundle.getInfo().getLabel(),
				MetadataType.AuraDefinitionBundle);
		add(popularTypesList, MetadataType.ApexTrigger.getInfo().getLabel(), MetadataType.ApexTrigger);
		add(popularTypesList, MetadataType.CustomField.getInfo().getLabel(), MetadataType.CustomField);
		add(popularTypesList, MetadataType.CustomLabel.getInfo().getLabel(), MetadataType.CustomLabel);
		add(popularTypesList, MetadataType.CustomObject.getInfo().getLabel(), MetadataType.CustomObject);
		add(popularTypesList, MetadataType.LightningComponentBundle.getInfo().getLabel(),
				MetadataType.LightningComponentBundle);
		add(popularTypesList, MetadataType.ListView.getInfo().getLabel(), MetadataType.ListView);
		add(popularTypesList, MetadataType.Layout.getInfo().getLabel(), MetadataType.Layout);
		add(popularTypesList, MetadataType.PermissionSet.getInfo().getLabel(), MetadataType.PermissionSet);
		add(popularTypesList, MetadataType.Profile.getInfo().getLabel(), MetadataType.Profile);
		add(popularTypesList, MetadataType.ApexComponent.getInfo().getLabel(), MetadataType.ApexComponent);
		add(popularTypesList, MetadataType.ApexPage.getInfo().getLabel(), MetadataType.ApexPage);

		add(folderedTypesList, MetadataType.DashboardFolder.getInfo().getLabel(), MetadataType.DashboardFolder);
		add(folderedTypesList, MetadataType.Dashboard.getInfo().getLabel(), MetadataType.Dashboard);
		add(folderedTypesList, MetadataType.DocumentFolder.getInfo().getLabel(), MetadataType.DocumentFolder);
		add(folderedTypesList, MetadataType.Document.getInfo().getLabel(), MetadataType.Document);
		add(folderedTypesList, MetadataType.EmailFolder.getInfo().getLabel(), MetadataType.EmailFolder);
		add(folderedTypesList, MetadataType.EmailTemplate.getInfo().getLabel(), MetadataType.EmailTemplate);
		add(folderedTypesList, MetadataType.ReportFolder.getInfo().getLabel(), MetadataType.ReportFolder);
		add(folderedTypesList, MetadataType.Report.getInfo().getLabel(), MetadataType.Report);

		// Every enum value, sorted by effective label; this sets the order of top-level entries in
		// the supported list and is passed to addChildren as the set of known types.
		List<MetadataType> supportedTypes = Arrays.asList(MetadataType.values()).stream()
				.sorted(TypeUtils.compare(v -> v.getInfo().getEffectiveLabel())).collect(Collectors.toList());

		for (MetadataType type : supportedTypes) {
			// Child types are skipped here because addChildren lists them under their parent;
			// foldered and folder types stay out of the supported list, and the foldered list is
			// filled by hand above.
			if (isIgnored(type) || type.isFolderedType() || type.isFolderType())
				continue;
			// empty parent types are not listed themselves, only their children without indentation
			if (type.isEmptyParentType()) {
				addChildren(supportedTypes, type, "");
				continue;
			}
			if (type.isSupportsWildcards()) {
				// Each listed type that accepts wildcards contributes one "*" resource; children
				// add theirs in addChildren.
				wildcardResources.add(new MetadataResource(type, "*"));
			}
			if (type == MetadataType.Flow) {
				add(supprtedTypesList, "Flow (Process Builder)", type);
			} else {
				add(supprtedTypesList, type.getInfo().getEffectiveLabel(), type);
			}
			// Children are listed directly below their parent, indented by four spaces.
			addChildren(supportedTypes, type, "    ");
		}
		// Sorted by enum constant name, not by display label.
		wildcardResources.sort(TypeUtils.compare((v) -> v.getType().name()));

		// Resulting order: the three special entries, "----", the popular list, "----", the
		// supported list, "----", the foldered list. The separators are never registered in
		// typesMap, so getTypes("----") returns null.
		extendedTypesList.addAll(specialTypesList);
		extendedTypesList.add("----");
		extendedTypesList.addAll(popularTypesList);
		extendedTypesList.add("----");
		extendedTypesList.addAll(supprtedTypesList);
		extendedTypesList.add("----");
		extendedTypesList.addAll(folderedTypesList);

		// List.remove(Object) drops only the first string equal to "Wildcards", leaving the
		// separators and other entries in place.
		typesListWithoutWildcards = Dtils.listOf(extendedTypesList);
		typesListWithoutWildcards.remove(WILDCARDS);

		// Unlike the extended list, this one leaves out Selected and Wildcards and keeps only
		// Select Multiple between separators at the top.
		popularAndSupportedTypesList.add("----");
		popularAndSupportedTypesList.add(SELECT_MULTIPLE);
		popularAndSupportedTypesList.add("----");
		popularAndSupportedTypesList.addAll(popularTypesList);
		popularAndSupportedTypesList.add("----");
		popularAndSupportedTypesList.addAll(supprtedTypesList);
		popularAndSupportedTypesList.add("----");
		popularAndSupportedTypesList.addAll(folderedTypesList);
	}

	private boolean isIgnored(MetadataType type) {
		// Child types are reached through their parent; among settings-based types, only Settings
		// itself stays listed.
		if (type.isChild() || type.isDeprecated() || type == MetadataType.ActionOverride
				|| type == MetadataType.SearchLayouts || type == MetadataType.SharingRecalculation
				|| (type != MetadataType.Settings && type.isSettingsBased())) {
			return true;
		}
		return false;
	}

	/**
	 * Appends the non-deprecated children of type to the supported list with the given prefix, and
	 * adds a "*" resource for each child that supports wildcards.
	 */
	private void addChildren(List<MetadataType> supportedTypes, MetadataType type, String prefix) {
		for (MetadataType child : type.getChildren()) {
			if (child.isDeprecated())
				continue;
			if (!supportedTypes.contains(child)) {
				continue;
			}
			if (type == MetadataType.ActionOverride || type == MetadataType.SearchLayouts
					|| type == MetadataType.SharingRecalculation) {
				continue;
			}
			add(supprtedTypesList, prefix + child.getInfo().getEffectiveLabel(), child);
			if (child.isSupportsWildcards()) {
				wildcardResources.add(new MetadataResource(child, "*"));
			}
		}
	}

	/**
	 * When type is in IGNORED_TYPES, neither the list nor the map changes. A later label that
	 * matches after trimming replaces the earlier map entry.
	 */
	private void add(List<String> list, String name, MetadataType type) {
		if (IGNORED_TYPES.contains(type))
			return;
		list.add(name);
		typesMap.put(name.trim(), Dtils.listOf(type));
	}

	public List<String> getPopularAndSupportedTypesList() {
		if (popularAndSupportedTypesList == null) {
			initTypes();
		}
		return popularAndSupportedTypesList;
	}

	/**
	 * Lazy caches filled by initTypes and nulled by clearCache; null means the cache is not built
	 * yet.
	 */
	private List<String> specialTypesList;
	private List<String> supprtedTypesList;
	private List<String> popularTypesList;
	private List<String> folderedTypesList;
	private List<String> extendedTypesList;
	private List<String> popularAndSupportedTypesList;
	private List<String> typesListWithoutWildcards;
	private Map<String, List<MetadataType>> typesMap;
	private List<MetadataResource> wildcardResources;

	public List<String> getPopularTypesList() {
		if (popularTypesList == null) {
			initTypes();
		}
		return popularTypesList;
	}
}
