/*
 * Plain data row for one recent record, listed by RecentRecordsWidget.
 */
package com.raldefen.renrotix.internal.recentrecords.model;

public class RecentRecord {
	public String sobject;
	public String id;
	public String name;
	public int order;
}
