/*
 * Target state that the assigner's mark actions set on grid cells.
 */
package com.raldefen.renrotix.internal.bulkassigner.permsets.model;

public enum AssignType {
	 assigned, 
	 unassigned
}
