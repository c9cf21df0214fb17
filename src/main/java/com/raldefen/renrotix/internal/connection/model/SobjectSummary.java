package com.raldefen.renrotix.internal.connection.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.sfdc.model.ObjectType;

import java.time.ZonedDateTime;

/**
 * One object of the describe global result (REST "sobjects" entry), plus what the application adds
 * to it: EntityDefinition flags, tooling API markers, documentation and the record count. It is
 * kept in the JSON serialized SobjectsList, so field names follow the describe JSON.
 */
public class SobjectSummary extends SobjectDescribeBase {
	private boolean toolingApiObject;
	private boolean toolingApiOnlyObject;
	/** -1 until a count has been fetched. */
	private long recordCount = -1;
	private ZonedDateTime recordCountRefreshedTime;

	public boolean isToolingApiObject() { return toolingApiObject; }
	public void setToolingApiObject(boolean toolingApiObject) { this.toolingApiObject = toolingApiObject; }
	public boolean isToolingApiOnlyObject() { return toolingApiOnlyObject; }
	public void setToolingApiOnlyObject(boolean toolingApiOnlyObject) { this.toolingApiOnlyObject = toolingApiOnlyObject; }
	public long getRecordCount() { return recordCount; }
	public void setRecordCount(long recordCount) { this.recordCount = recordCount; }
	public ZonedDateTime getRecordCountRefreshedTime() { return recordCountRefreshedTime; }
	public void setRecordCountRefreshedTime(ZonedDateTime recordCountRefreshedTime) { this.recordCountRefreshedTime = recordCountRefreshedTime; }

	@JsonIgnore
	public boolean isObjectTypeBigObject() {
		return getObjectCategory() == ObjectType.custom_big_object;
	}
}
