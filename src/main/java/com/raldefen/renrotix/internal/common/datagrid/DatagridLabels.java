/*
 * Shared string constants used as NatTable cell labels. DatagridOptions maps several of them to
 * cell images, and the row header configuration attaches alignment styles to the HALIGN ones.
 */
package com.raldefen.renrotix.internal.common.datagrid;

public interface DatagridLabels {
    String ERROR_ROW = "RENROTIX_ERROR_ROW";
	// icons
	String ACTIVE = "RENROTIX_ACTIVE";

	/**
	 * Both get default images in the DatagridOptions constructor.
	 */
	String BOOLEAN_TRUE = "RENROTIX_BOOLEAN_TRUE";
	String BOOLEAN_FALSE = "RENROTIX_BOOLEAN_FALSE";

	String INACTIVE = "RENROTIX_INACTIVE";
	
	String NULL = "RENROTIX_NULL";
	String NULL2 = "RENROTIX_NULL2";
	String NULL3 = "RENROTIX_NULL3";

	// specific to datagrid
	String NEW = "RENROTIX_NEW";
	String NEW_DARK1 = "RENROTIX_NEW_DARK1";
	String UPDATED = "RENROTIX_UPDATED";
	String UPDATED_DARK1 = "RENROTIX_UPDATED_DARK1";
	String DELETED = "RENROTIX_DELETED";
	String DELETED_DARK1 = "RENROTIX_DELETED2";

	String HIGHLIGHT = "RENROTIX_HIGHLIGHT";
	String HIGHLIGHT2 = "RENROTIX_HIGHLIGHT2";
	String HIGHLIGHT3 = "RENROTIX_HIGHLIGHT3";
	/* Label for column (heading/ body cells) to render data to left /center / right ; override other settings */
	String HALIGN_LEFT = "RENROTIX_HALIGN_LEFT";
	/**
	 * Each HALIGN label gets a cell style in DatagridRowHeaderLayerConfiguration that holds only a
	 * horizontal alignment.
	 */
	String HALIGN_CENTER = "RENROTIX_HALIGN_CENTER";
	String HALIGN_RIGHT = "RENROTIX_HALIGN_RIGHT";
	
	// collection row
	String ASSIGNED = "RENROTIX_ASSIGNED";
	String ASSIGNED_DISABLED = "RENROTIX_ASSIGNED_DISABLED";
	String UNASSIGNED = "RENROTIX_UNASSIGNED";
	
	// Access Control Actions
	String ACCESS_READ = "ACCESS_READ";
	/**
	 * Unlike the other labels, the access labels carry no RENROTIX_ prefix; all four get default
	 * images in DatagridOptions.
	 */
	String ACCESS_NONE = "ACCESS_NONE";
	String ACCESS_WRITE = "ACCESS_WRITE";
	String ACCESS_WRITE_REQUIRED = "ACCESS_WRITE_REQUIRED";

}
