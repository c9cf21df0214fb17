/*
 * Holds one page of list views for an sObject type, with its size, a done flag, and the URL for
 * the next records.
 */
package com.raldefen.renrotix.internal.connection.model;

import java.util.ArrayList;
import java.util.List;

public class GetListViewsResponse {
	private String nextRecordsUrl;
	private int size;
	private String sobjectType;
	private boolean done;
	private List<ListView> listviews = new ArrayList<>();

	public String getNextRecordsUrl() {
		return nextRecordsUrl;
	}

	public GetListViewsResponse setNextRecordsUrl(String nextRecordsUrl) {
		this.nextRecordsUrl = nextRecordsUrl;
		return this;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Stores size as given; nothing keeps it in step with the number of entries in listviews.
	 */
	public GetListViewsResponse setSize(int size) {
		this.size = size;
		return this;
	}

	public String getSobjectType() {
		return sobjectType;
	}

	public GetListViewsResponse setSobjectType(String sobjectType) {
		this.sobjectType = sobjectType;
		return this;
	}

	public boolean isDone() {
		return done;
	}

	public GetListViewsResponse setDone(boolean done) {
		this.done = done;
		return this;
	}

	public List<ListView> getListviews() {
		return listviews;
	}

	public GetListViewsResponse setListviews(List<ListView> listviews) {
		this.listviews = listviews;
		return this;
	}

}
