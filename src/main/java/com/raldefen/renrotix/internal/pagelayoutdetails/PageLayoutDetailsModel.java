/*
 * Holds the rows collected for one page layout details view: fields, custom buttons, standard
 * buttons, related lists and vfpages, each in its own list, plus the connection they came from.
 */
package com.raldefen.renrotix.internal.pagelayoutdetails;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;

import java.util.List;

public class PageLayoutDetailsModel {
	private List<Record> fields = Dtils.listOf();
	private List<Record> customButtons = Dtils.listOf();
	private List<Record> standardButtons = Dtils.listOf();
	private List<Record> relatedLists = Dtils.listOf();
	private List<Record> vfpages = Dtils.listOf();
	
	private Connection conn;

	public PageLayoutDetailsModel(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Getters return the live list field, not a copy, so records added later through the add
	 * methods show up in any list reference already handed out.
	 */
	public List<Record> getFields() {
		return fields;
	}

	public List<Record> getRelatedLists() {
		return relatedLists;
	}
	
	public List<Record> getStandardButtons() {
		return standardButtons;
	}
	
	public List<Record> getVfpages() {
		return vfpages;
	}

	public void addField(Record rec) {
		this.fields.add(rec);
	}

	public void addStandardButton(Record rec) {
		this.standardButtons.add(rec);
	}

	public void addVfPage(Record rec) {
		this.vfpages.add(rec);
	}

	public void addRelatedList(Record rec) {
		this.relatedLists.add(rec);
	}

	public List<Record> getCustomButtons() {
		return customButtons;
	}

	public void addCustomButton(Record rec) {
		this.customButtons.add(rec);
	}
	
	public Connection getConn() {
		return conn;
	}
	
	
}
