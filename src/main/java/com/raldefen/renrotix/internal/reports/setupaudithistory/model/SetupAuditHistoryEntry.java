/*
 * Holds one row of a setup audit history report: the user id, namespace, action, section and
 * delegate user of a setup change, and when the change happened. Each setter returns the entry
 * itself, so a row can be built in one chained expression. getUserId fulfils UserIdProvider, so
 * code that works on anything with a user id can also handle these rows.
 */
package com.raldefen.renrotix.internal.reports.setupaudithistory.model;

import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.reports.loginhistory.UserIdProvider;

import java.time.ZonedDateTime;

public class SetupAuditHistoryEntry implements UserIdProvider {
	private String userId;
	private String namespace;
	private String action;
	private String section;
	private String delegateUser;
	private ZonedDateTime time;
	/**
	 * This field is public and nothing here sets it, so code that resolves the user id to a full
	 * record can store the record directly on the entry.
	 */
	public UserRecord user;
	public ZonedDateTime getTime() {
		return time;
	}
	public SetupAuditHistoryEntry setTime(ZonedDateTime time) {
		this.time = time;
		return this;
	}
	public String getNamespace() {
		return namespace;
	}
	public SetupAuditHistoryEntry setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}
	public String getAction() {
		return action;
	}
	public SetupAuditHistoryEntry setAction(String action) {
		this.action = action;
		return this;
	}
	public String getSection() {
		return section;
	}
	public SetupAuditHistoryEntry setSection(String section) {
		this.section = section;
		return this;
	}
	public String getDelegateUser() {
		return delegateUser;
	}
	public SetupAuditHistoryEntry setDelegateUser(String delegateUser) {
		this.delegateUser = delegateUser;
		return this;
	}
	@Override
	public String getUserId() {
		return userId;
	}
	public SetupAuditHistoryEntry setUserId(String userId) {
		this.userId = userId;
		return this;
	}	
	
}
