/*
 * Plain holder for one note's fields, filled through setters and read through getters, with no
 * logic of its own.
 */
package com.raldefen.renrotix.internal.editor.queryeditor.notes;

import java.util.Date;

/**
 * One Note attached to a record.
 */
public class NoteRecord {
	private String id;
	private String title;
	private String body;
	/**
	 * A boxed Boolean, so it can hold null as well as true and false. Unboxing a null value, as in
	 * an if test, throws NullPointerException, so callers must check for null first.
	 */
	private Boolean privateNote;
	private String createdBy;
	/**
	 * The created and last-modified values are independent fields, and nothing in this class
	 * requires the modified date to fall on or after the created date.
	 */
	private Date createdDate;
	private String lastModifiedBy;
	private Date lastModifiedDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Boolean getPrivateNote() {
		return privateNote;
	}

	public void setPrivateNote(Boolean privateNote) {
		this.privateNote = privateNote;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
}
