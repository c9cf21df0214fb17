/*
 * Holds a list of schema items together with the time the list was last refreshed.
 */
package com.raldefen.renrotix.internal.schemalist.model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class SchemaContent {
	
	public List<SchemaItem> items = new ArrayList<SchemaItem>();
	
	public ZonedDateTime refreshedAt = null;
	
}
