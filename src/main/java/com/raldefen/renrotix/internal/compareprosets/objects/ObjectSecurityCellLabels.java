/*
 * Config label strings for object security cells. OBJECT_SECURITY_IMAGE selects the access painter
 * the widget registers, and each access type has a granted and a NO_ variant that the data
 * provider adds from the matching permission flag.
 */
package com.raldefen.renrotix.internal.compareprosets.objects;

public interface ObjectSecurityCellLabels {


	public static final String OBJECT_SECURITY_IMAGE = "OBJECT_SECURITY_IMAGE";
	public static final String READ = "READ";
	public static final String NO_READ = "NO_READ";
	public static final String CREATE = "CREATE";
	public static final String NO_CREATE = "NO_CREATE";
	public static final String UPDATE = "UPDATE";
	public static final String NO_UPDATE = "NO_UPDATE";
	public static final String DELETE = "DELETE";
	public static final String NO_DELETE = "NO_DELETE";
	public static final String MODIFYALL = "MODIFYALL";
	public static final String NO_MODIFYALL = "NO_MODIFYALL";
	public static final String VIEWALL = "VIEWALL";
	public static final String NO_VIEWALL = "NO_VIEWALL";

}
