/*
 * Single shared service for saved datatable filters, keyed by table id, plus fixed built-in filter
 * lists for fields, objects, profiles or permission sets, and components. Saved filters are loaded
 * from the workspace filters file once, when the singleton is built, and only under a paid
 * license. Adding and updating do nothing under a free license. Otherwise each one rewrites the
 * whole filter collection to that file. The built-in lists are rebuilt as new lists on every call
 * and are never saved.
 */
package com.raldefen.renrotix.internal.common.datatable.filter;

import static com.raldefen.renrotix.internal.common.datatable.filter.FilterOperator.*;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilterItem;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilters;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DatatableFilterService {
	/**
	 * Created eagerly when the class initializes, so the license check and the file read happen
	 * once, on first use of the class.
	 */
	public static final DatatableFilterService instance = new DatatableFilterService();
	
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	
	/**
	 * Stays an empty DatatableFilters unless the constructor replaces it with the stored
	 * collection.
	 */
	private DatatableFilters filters = new DatatableFilters();
	
	private DatatableFilterService() {
		// The file is read only when the license reports paid; otherwise the empty collection from
		// the field initializer is kept.
		if (LicenseService.INSTANCE.isPaid()) {
			filters = workspace.readObjectIgnoreErrors(workspace.getDatatableFiltersFile(), DatatableFilters.class);
		}
	}
	
	public List<DatatableFilter> getFilters(String tableId) {
		return filters.getFilters(tableId);
	}
	
	public void addFilter(String tableId, DatatableFilter filter) {
		// Under a free license the filter is neither added nor saved, so it never reaches
		// getFilters.
		if (LicenseService.INSTANCE.isFree()) return;
		
		filters.addFilter(tableId, filter);
		save();
	}
	
	/**
	 * Uses neither tableId nor filter; it only writes the in-memory collection as it currently
	 * stands.
	 */
	public void updateFilter(String tableId, DatatableFilter filter) {
		if (LicenseService.INSTANCE.isFree()) return;
		
		save();
	}
	
	private void save() {
		// Writes the entire collection for all table ids, not just the one that changed.
		workspace.saveObject(workspace.getDatatableFiltersFile(), this.filters);
	}

	/**
	 * Returns names in natural String order, so uppercase letters sort before lowercase. Each call
	 * re-reads the current filters.
	 */
	public List<String> getFilterNames(String tableId) {
		return getFilters(tableId).stream()
			.map(f -> f.getName())
			.sorted()
			.collect(Collectors.toList());
	}

	/**
	 * Each filter item names a column caption, an operator from FilterOperator and a value.
	 */
	public List<DatatableFilter> getStandardFieldFilters() {
		List<DatatableFilter> filters = new ArrayList<>();
		
		DatatableFilter filter = new DatatableFilter().setName("Boolean Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", contains, "Boolean|Checkbox")));
		filters.add(filter);

		// Pairs a type match with an exclusion on the same Type column, so one filter carries two
		// conditions.
		filter = new DatatableFilter().setName("Date Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", contains, "Date"),
				new DatatableFilterItem("Type", does_not_contains, "formula")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Formula Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", contains, "Formula")));
		filters.add(filter);

		filter = new DatatableFilter().setName("Number Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Base Type", contains, "Int|Integer|Double|Number|Percent|Currency"),
				new DatatableFilterItem("Type", does_not_contains, "formula")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Picklist Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", contains, "Picklist")));
		filters.add(filter);

		filter = new DatatableFilter().setName("Reference Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", contains, "Lookup|Master/Detail")));
		filters.add(filter);

		filter = new DatatableFilter().setName("Rollup Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", contains, "Rollup")));
		filters.add(filter);

		filter = new DatatableFilter().setName("Text Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Base Type", equals, "Text"),
				new DatatableFilterItem("Type", does_not_contains, "formula")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Text Area Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", contains, "Text Area")));
		filters.add(filter);
		
		// Added without setItems, unlike every other entry in this list.
		filter = new DatatableFilter().setName("");
		filters.add(filter);

		filter = new DatatableFilter().setName("Standard Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Custom Field", equals, "false")));
		filters.add(filter);

		filter = new DatatableFilter().setName("Custom Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Custom Field", equals, "true")));
		filters.add(filter);

		// Combines the Required column with an exclusion of the Boolean type.
		filter = new DatatableFilter().setName("Required Fields");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Required", equals, "true"),
				new DatatableFilterItem("Type", not_equals, "Boolean")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("System Fields");
		// Matches the Name column with equals against a single value string listing field names.
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Name", equals, "CreatedById|LastModifiedById|CreatedDate|LastModifiedDate|SystemModstamp|ConnectionReceivedId|ConnectionSentId|IsDeleted|MasterRecordId|SetupOwnerId|LastReferencedDate|LastViewedDate")
				));
		filters.add(filter);

		return filters;
	}

	/**
	 * "Custom Objects" and "Standard Objects" use contains and does_not_contains on the same Type
	 * value, so they are opposites of each other.
	 */
	public List<DatatableFilter> getStandardObjectFilters() {
		List<DatatableFilter> filters = new ArrayList<>();
		DatatableFilter filter = null;
		
		filter = new DatatableFilter().setName("Favorite Objects");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Favorite", equals, "true")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Custom Objects");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", contains, "Custom")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Standard Objects");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", does_not_contains, "Custom")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Standard Data Objects");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", contains, "Standard Data")
				));
		filters.add(filter);

		return filters;
	}

	/**
	 * Every filter tests Type against Profile or Permset. The subgroups add a second condition on
	 * Custom, or on Assigned Users compared to "0".
	 */
	public List<DatatableFilter> getStandardProsetFilters() {
		List<DatatableFilter> filters = new ArrayList<>();
		DatatableFilter filter = null;
		
		filter = new DatatableFilter().setName("Profiles");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", equals, "Profile")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Permsets");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", equals, "Permset")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Standard Profiles");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", equals, "Profile"),
				new DatatableFilterItem("Custom", equals, "false")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Custom Profiles");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", equals, "Profile"),
				new DatatableFilterItem("Custom", equals, "true")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Assigned Profiles");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", equals, "Profile"),
				new DatatableFilterItem("Assigned Users", greater_than, "0")
				));
		// Assigned uses greater_than "0" and unassigned uses equals "0". Together they split rows
		// on the Assigned Users count.
		filters.add(filter);

		filter = new DatatableFilter().setName("Unassigned Profiles");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", equals, "Profile"),
				new DatatableFilterItem("Assigned Users", equals, "0")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Assigned Permsets");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", equals, "Permset"),
				new DatatableFilterItem("Assigned Users", greater_than, "0")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Unassigned Permsets");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Type", equals, "Permset"),
				new DatatableFilterItem("Assigned Users", equals, "0")
				));
		filters.add(filter);

		return filters;
	}

	/**
	 * One filter per Diff value, each an equals match on a single state string.
	 */
	public List<DatatableFilter> getStandardComponentsFilters() {
		List<DatatableFilter> filters = new ArrayList<>();
		DatatableFilter filter = null;
		
		filter = new DatatableFilter().setName("Added");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Diff", equals, "added")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Modified");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Diff", equals, "modified")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Deleted");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Diff", equals, "deleted")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Same");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Diff", equals, "same")
				));
		filters.add(filter);

		filter = new DatatableFilter().setName("Not Calculated");
		filter.setItems(Dtils.listOf(
				new DatatableFilterItem("Diff", equals, "not_calculated")
				));
		filters.add(filter);

		return filters;
	}

}
