/*
 * Holds the action-toggler filter state, which can be serialized as JSON: the selected metadata
 * types and a show-only-updated flag. The is* checks each test whether one type is in the current
 * list, and setters return this so calls can be chained.
 */
package com.raldefen.renrotix.internal.actionstoggler;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataType;

import java.util.List;
import java.util.stream.Collectors;

public class ActionsTogglerFilters implements JsonSerializable {

	/**
	 * These are the four types a user can pick from, sorted by the enum's natural (declaration)
	 * order so every list built from them has a stable order.
	 */
	public static final List<MetadataType> all_types = Dtils
			.listOf(MetadataType.ApexTrigger, MetadataType.ValidationRule, MetadataType.WorkflowRule,
					MetadataType.FlowDefinition)
			.stream().sorted().collect(Collectors.toList());

	/**
	 * By default every type is selected, so each is* check starts out true.
	 */
	private List<MetadataType> types = Dtils.listOf(all_types);
	private boolean showOnlyUpdated;

	public List<MetadataType> getTypes() {
		return types;
	}

	public ActionsTogglerFilters setTypes(List<MetadataType> types) {
		// The list is stored as given, and the is* checks read it directly.
		this.types = types;
		return this;
	}

	public boolean isTriggers() {
		return types.contains(MetadataType.ApexTrigger);
	}

	public boolean isWorkflowRules() {
		return types.contains(MetadataType.WorkflowRule);
	}

	public boolean isValidationRules() {
		return types.contains(MetadataType.ValidationRule);
	}

	public boolean isProcessFlows() {
		return types.contains(MetadataType.FlowDefinition);
	}

	public boolean isShowOnlyUpdated() {
		return showOnlyUpdated;
	}

	public ActionsTogglerFilters setShowOnlyUpdated(boolean showOnlyUpdated) {
		this.showOnlyUpdated = showOnlyUpdated;
		return this;
	}
}
