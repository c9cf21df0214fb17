/*
 * Holds one permset's access flags on one object, plus any save errors for that row. Fluent
 * setters return this for chaining, and access is summarised as a short code, an export string or
 * a no-access check.
 */
package com.raldefen.renrotix.internal.compareprosets.objects.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;

import java.util.ArrayList;
import java.util.List;

public class ObjectPermission {
	/**
	 * Transient, so it is kept out of the serialized form; deepClone puts the same connection
	 * reference back on the copy.
	 */
	private transient Connection connection;
	private String id;
	private String object;
	private String permsetId;	
	private boolean create;
	private boolean read;
	private boolean edit;
	private boolean delete;
	private boolean viewAll;
	private boolean modifyAll;
	/**
	 * An empty list means no errors, and isErrored depends on this field never being null.
	 */
	private List<String> errors = new ArrayList<>();
	public String getId() {
		return id;
	}
	public ObjectPermission setId(String id) {
		if (id != null && id.contains("-")) {
		}
		this.id = id;
		return this;
	}
	public String getObject() {
		return object;
	}
	public ObjectPermission setObject(String object) {
		this.object = object;
		return this;
	}
	public String getPermsetId() {
		return permsetId;
	}
	public ObjectPermission setPermsetId(String permId) {
		this.permsetId = permId;
		return this;
	}
	public boolean isRead() {
		return read;
	}
	public ObjectPermission setRead(boolean read) {
		this.read = read;
		return this;
	}
	public boolean isCreate() {
		return create;
	}
	public ObjectPermission setCreate(boolean create) {
		this.create = create;
		return this;
	}
	public boolean isEdit() {
		return edit;
	}
	public ObjectPermission setEdit(boolean edit) {
		this.edit = edit;
		return this;
	}
	public boolean isDelete() {
		return delete;
	}
	public ObjectPermission setDelete(boolean delete) {
		this.delete = delete;
		return this;
	}
	public boolean isModifyAll() {
		return modifyAll;
	}
	public ObjectPermission setModifyAll(boolean modifyAllRecords) {
		this.modifyAll = modifyAllRecords;
		return this;
	}
	public boolean isViewAll() {
		return viewAll;
	}
	public ObjectPermission setViewAll(boolean viewAllRecords) {
		this.viewAll = viewAllRecords;
		return this;
	}
	
	public List<String> getErrors() {
		return errors;
	}
	public ObjectPermission setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}
	/**
	 * Clears the list in place, so any caller that passed this list to setErrors sees it emptied
	 * too.
	 */
	public void clearErrors() {
		this.errors.clear();
	}
	
	/**
	 * True only when all six flags are false, which is the same case in which getAccessCode
	 * returns an empty string.
	 */
	public boolean isNoAccess() {
		return !create && !read && !edit && !delete && !viewAll && !modifyAll;
	}

	/**
	 * Appends one letter per granted flag in a fixed C, R, U, D, V, M order. For example, create,
	 * read and delete give "CRD", and edit with modify all gives "UM".
	 */
	public String getAccessCode() {
		return new StringBuilder()
				.append(create ? "C" : "")
				.append(read ? "R" : "")
				.append(edit ? "U" : "")
				.append(delete ? "D" : "")
				.append(viewAll ? "V" : "")
				.append(modifyAll ? "M" : "")
				.toString();
	}
	
	/**
	 * Collects readable names in the same order as the access code, so read plus view all passes
	 * ["Read", "View All"] to the CSV helper.
	 */
	public String getAccessExportString() {
		List<String> perms = new ArrayList<>();
		if (isCreate()) perms.add("Create");
		if (isRead()) perms.add("Read");		
		if (isEdit()) perms.add("Update");
		if (isDelete()) perms.add("Delete");
		if (isViewAll()) perms.add("View All");		
		if (isModifyAll()) perms.add("Modify All");
		return Dtils.toSpacedCsv(perms);
	}
	public boolean isErrored() {
		return !errors.isEmpty();
	}
	public Connection getConnection() {
		return connection;
	}
	public ObjectPermission setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}
	/**
	 * Copies the data fields through the JSON mapper, then reattaches the connection, which the
	 * JSON copy leaves out.
	 */
	public ObjectPermission deepClone() {
		ObjectPermission newThis = JsonMapper.INSTANCE.deepClone(this);
		newThis.setConnection(connection);
		return newThis;
	}
	@Override
	public String toString() {
		return new StringBuilder()
				.append("ObjectPermission [")
				.append(object).append(" ")
				.append(getAccessCode())
				.append("]")
				.toString();
	}
	
}
