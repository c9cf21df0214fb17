/*
 * Stores the list views of one sObject together with when they were retrieved, which defaults to
 * the moment of construction.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ListViews implements JsonSerializable {
	private String sobject;
	private ZonedDateTime retrievedDatetime = ZonedDateTime.now();
	private List<ListView> listViews = new ArrayList<>();

	public String getSobject() {
		return sobject;
	}

	public ListViews setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public ZonedDateTime getRetrievedDatetime() {
		return retrievedDatetime;
	}

	public ListViews setRetrievedDatetime(ZonedDateTime retrievedDatetime) {
		this.retrievedDatetime = retrievedDatetime;
		return this;
	}

	public List<ListView> getListViews() {
		return listViews;
	}

	public ListViews setListViews(List<ListView> listViews) {
		this.listViews = listViews;
		return this;
	}

	public boolean isForSobject(String sobject) {
		// Matches ignoring case, so a stored "Account" matches "account". A null argument gives
		// false because equalsIgnoreCase returns false for null.
		return Dtils.emptyIfNull(getSobject()).toLowerCase().equalsIgnoreCase(sobject);
	}

	/**
	 * Appends without checking for duplicates, so adding the same view twice lists it twice.
	 */
	public void add(ListView view) {
		this.listViews.add(view);
	}

}
