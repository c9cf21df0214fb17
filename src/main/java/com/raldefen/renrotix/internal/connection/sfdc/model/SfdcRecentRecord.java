/*
 * Holds one record's Id, Name and attributes map as public fields.
 */
package com.raldefen.renrotix.internal.connection.sfdc.model;

import java.util.Map;

public class SfdcRecentRecord {
	public String Id;
	public String Name;
	public Map<String,Object> attributes;
}
