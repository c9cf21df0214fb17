/*
 * Enumerates the view modes of a proset comparison; ProsetSecurityDataModel starts in all.
 */
package com.raldefen.renrotix.internal.compareprosets;

public enum ProsetCompareViewMode{	
	all, 
	modified,
	difference, 
	same,
	error,
	anyaccess,
	noaccess,
	read,
	create,
	edit,
	edit_required,
	delete,
	viewall,
	modifyall,
	assigned,
	unassigned,
	defaultoff,  
	defaulton, 
	hidden,
	not_applicable
}
