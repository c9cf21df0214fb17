/*
 * Holds one batch of query results: records numbered as they are added, paging values read from
 * the response (done flag, query locator, total size), values set elsewhere (previous size,
 * queryMore flag, batch size), the names of child columns and a column list derived lazily from
 * the records.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RecordGroup {
	/**
	 * Row numbers start at 1, and setRecords does not reset this counter.
	 */
	private AtomicInteger counter = new AtomicInteger();
	private String object = null;
	
	private int prevSize = 0;
	
	private boolean queryMore = false;
	private boolean done = false;
	
	private String queryLocator = null;
	/**
	 * The total count from the response, which can exceed the number of records held.
	 */
	private int size = 0;
	private List<Record> records = new ArrayList<>();
	private List<Column> columns = null;
	/**
	 * Used as a set of column names whose values are nested RecordGroups.
	 */
	private Map<String, String> childColumns = new HashMap<>();
	private int queryMoreBatchSize;

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public void addRecord(Record record) {
		record.setRowNo(counter.incrementAndGet());
        this.records.add(record);
    }
	
	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public String getQueryLocator() {
		return queryLocator;
	}

	public void setQueryLocator(String queryLocator) {
		this.queryLocator = queryLocator;
	}
	
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
	
	public List<Record> getRecords() {
		return records;
	}
	
	public void setRecords(List<Record> records) {
		this.records = records;
	}

	public List<Column> getColumns() {
		// Computed once; records added later do not change the cached list.
		if(columns==null) {
			columns = constructColumns();
		}
		return columns;
	}

	/**
	 * Keeps the field list of the record with the most fields, later records winning ties; each
	 * width is the length of String.valueOf(value), so a null value gives 4. No records gives an
	 * empty list.
	 */
	protected List<Column> constructColumns() {
		List<Column> columns = new ArrayList<>();
		List<Column> newColumns =null;
		for (Record record : getRecords()) {
			newColumns = new ArrayList<>();
			for (FieldValue field : record.getFields()) {
				Object value = field.getValue();
				if(value instanceof RecordGroup) { //Child object
					newColumns.add(new Column(field.getName(), String.valueOf(value).length(), true));
				}else {
					newColumns.add(new Column(field.getName(), String.valueOf(value).length()));
				}
			}
			//pick list with larger size
			if(columns.size() <= newColumns.size())
				columns = newColumns;
		}
		return columns;
	}
	
	public boolean isChildColumn(String column) {
		if(childColumns.get(column) != null) 
			return true;
		
	    return false;
	}
	
	public void addChildColumn(String column) {
		childColumns.put(column, column);
	}

	public boolean isQueryMore() {
		return queryMore;
	}

	public void setQueryMore(boolean queryMore) {
		this.queryMore = queryMore;
	}

	public int getPrevSize() {
		return prevSize;
	}

	public void setPrevSize(int prevSize) {
		this.prevSize = prevSize;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("RecordGroup [done=");
		builder.append(done);
		builder.append(", queryLocator=");
		builder.append(queryLocator);
		builder.append(", size=");
		builder.append(size);
		builder.append(", records=");
		builder.append(records);
		builder.append("]");
		return builder.toString();
	}

	public void setQueryMoreBatchSize(int queryMoreBatchSize) {
		this.queryMoreBatchSize = queryMoreBatchSize;
	}

	public int getQueryMoreBatchSize() {
		return queryMoreBatchSize;
	}
}
