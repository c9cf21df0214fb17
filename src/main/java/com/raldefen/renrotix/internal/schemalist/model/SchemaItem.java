/*
 * Plain data holder for one schema entry: its name, label, namespace and type, plus who created
 * and last modified it, and when.
 */
package com.raldefen.renrotix.internal.schemalist.model;

import java.time.ZonedDateTime;

public class SchemaItem {
	
	public String name; 
	public String label;
	public String namespace;
	public String type;

	public ZonedDateTime createdAt;
	public String createdById;
	public String createdByIdName;

	public ZonedDateTime modifiedAt;
	public String modifiedById;
	public String modifiedByIdName;
	
}
