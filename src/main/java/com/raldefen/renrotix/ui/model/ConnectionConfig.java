/*
 * Stores one saved org connection: login identity, auth mode, API version, display colour,
 * confirmation flags, and org and user details filled in after connecting. Every setter returns
 * this, so calls can be chained. Identity for equals and hashCode is the name alone, so two
 * configs with different ids but the same name compare equal. clone deep-copies through
 * JsonMapper, then gives the copy a fresh id and no last connect time.
 */
package com.raldefen.renrotix.ui.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Date;

public class ConnectionConfig implements JsonSerializable {
	/**
	 * A new config starts as a sandbox org with credentials login and version "Latest", with all
	 * three confirmations on and not read-only.
	 */
	private OrgType orgType = OrgType.sandbox;
	/**
	 * Each instance draws a random id in its field initializer, and clone uses this by building a
	 * throwaway instance.
	 */
	private String id = Utils.randomUuid();
	private String name = null;
	private String username = null;
	/**
	 * Null until set, and clone resets it to null.
	 */
	private Date lastConnectTime = null;
	private String version = "Latest";
	private String color = null;
	private boolean readonly = false;
	private boolean confirmDatagridSaves = true;
	private boolean confirmDataloads = true;
	private boolean confirmDeployments = true;

	private AuthType authType = AuthType.credentials;

	/**
	 * Boxed, so it can stay null, unlike the primitive sortOrder.
	 */
	private Integer usageLimit;

	private String orgTypeString;

	private String orgId;
	private String orgName;
	private String userId;
	private String userName;
	private String userEmail;
	private String userType;
	private String timezone;
	private String instanceUrl;
	private String namespace;
	/**
	 * Not initialised, so hidden and isDefault start false and sortOrder starts at 0.
	 */
	private boolean hidden;
	private int sortOrder;
	private boolean isDefault;

	public String getOrgId() {
		return orgId;
	}

	public ConnectionConfig setOrgId(String orgId) {
		this.orgId = orgId;
		return this;
	}

	public String getOrgName() {
		return orgName;
	}

	public ConnectionConfig setOrgName(String orgName) {
		this.orgName = orgName;
		return this;
	}

	public String getUserId() {
		return userId;
	}

	public ConnectionConfig setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public String getUserName() {
		return userName;
	}

	public ConnectionConfig setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public ConnectionConfig setUserEmail(String userEmail) {
		this.userEmail = userEmail;
		return this;
	}

	public String getUserType() {
		return userType;
	}

	public ConnectionConfig setUserType(String userType) {
		this.userType = userType;
		return this;
	}

	public String getTimezone() {
		return timezone;
	}

	public ConnectionConfig setTimezone(String timezone) {
		this.timezone = timezone;
		return this;
	}

	public String getInstanceUrl() {
		return instanceUrl;
	}

	public ConnectionConfig setInstanceUrl(String instanceUrl) {
		this.instanceUrl = instanceUrl;
		return this;
	}

	private String password = null;
	private String refreshToken = null;
	private String accessToken = null;

	public String getIdUrl() {
		return idUrl;
	}

	public ConnectionConfig setIdUrl(String idUrl) {
		this.idUrl = idUrl;
		return this;
	}

	private String idUrl = null;

	public OrgType getOrgType() {
		return orgType;
	}

	public ConnectionConfig setOrgType(OrgType orgType) {
		this.orgType = orgType;
		return this;
	}

	public String getId() {
		return id;
	}

	public ConnectionConfig setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public ConnectionConfig setName(String name) {
		this.name = name;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public ConnectionConfig setUsername(String username) {
		this.username = username;
		return this;
	}

	public Date getLastConnectTime() {
		return lastConnectTime;
	}

	public ConnectionConfig setLastConnectTime(Date lastConnectTime) {
		this.lastConnectTime = lastConnectTime;
		return this;
	}

	public String getVersion() {
		return version;
	}

	public ConnectionConfig setVersion(String version) {
		this.version = version;
		return this;
	}

	public String getColor() {
		return color;
	}

	public ConnectionConfig setColor(String color) {
		this.color = color;
		return this;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public ConnectionConfig setReadonly(boolean readonly) {
		this.readonly = readonly;
		return this;
	}

	/**
	 * The copy keeps the name, so equals still reports it equal to the source even though its id
	 * differs.
	 */
	public static ConnectionConfig clone(ConnectionConfig config) {
		ConnectionConfig newConfig = JsonMapper.INSTANCE.deepClone(config);
		// Written to the field directly so the copy never shares the source's id, since the JSON
		// copy carried the old one over.
		newConfig.id = new ConnectionConfig().getId();
		newConfig.setLastConnectTime(null);
		return newConfig;
	}


	public AuthType getAuthType() {
		return authType;
	}

	public ConnectionConfig setAuthType(AuthType authType) {
		this.authType = authType;
		return this;
	}

	/**
	 * True only for AuthType.oauth; a null authType gives false.
	 */
	public boolean isOAuth() {
		if (this.authType == AuthType.oauth) {
			return true;
		}
		return false;
	}

	/**
	 * Blank text or "Latest" in any case maps to 65.0, and any other text goes to
	 * Dtils.parseDouble with 65.0 passed as its fallback value.
	 */
	public double getEffectiveVersion() {
		if (Dtils.isBlank(version) || "Latest".equalsIgnoreCase(version)) {
			return 65.0;
		}
		return Dtils.parseDouble(version, 65.0);
	}

	@Override
	public int hashCode() {
		// Uses only name, to match equals; a null name hashes to 31, from 31 * 1 + 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is compared rather than instanceof, so a subclass instance never equals a plain
		// ConnectionConfig.
		if (getClass() != obj.getClass())
			return false;
		ConnectionConfig other = (ConnectionConfig) obj;
		// Names compare exactly and case-sensitively, and two null names count as equal.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}


	public Integer getUsageLimit() {
		return usageLimit;
	}

	public ConnectionConfig setUsageLimit(Integer usageLimit) {
		this.usageLimit = usageLimit;
		return this;
	}

	@Override
	public String toString() {
		// Prints only name, orgType and username.
		return new StringBuilder().append("ConnectionConfig [name=").append(name).append(", orgType=").append(orgType)
				.append(", username=").append(username).append("]").toString();
	}
	
	public String getOrgTypeString() {
		return orgTypeString;
	}

	public ConnectionConfig setOrgTypeString(String orgTypeString) {
		this.orgTypeString = orgTypeString;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public ConnectionConfig setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public boolean isHidden() {
		return hidden;
	}

	public ConnectionConfig setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public boolean isConfirmDatagridSaves() {
		return confirmDatagridSaves;
	}

	public ConnectionConfig setConfirmDatagridSaves(boolean promptForSave) {
		this.confirmDatagridSaves = promptForSave;
		return this;
	}

	public boolean isConfirmDeployments() {
		return confirmDeployments;
	}

	public ConnectionConfig setConfirmDeployments(boolean promptForDeployments) {
		this.confirmDeployments = promptForDeployments;
		return this;
	}

	public boolean isConfirmDataloads() {
		return confirmDataloads;
	}

	public ConnectionConfig setConfirmDataloads(boolean promptForDataloads) {
		this.confirmDataloads = promptForDataloads;
		return this;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public ConnectionConfig setSortOrder(int order) {
		this.sortOrder = order;
		return this;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public ConnectionConfig setDefault(boolean isDefault) {
		this.isDefault = isDefault;
		return this;
	}	
}
