package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * File format of exported connections. Saved secrets inside the configs stay encrypted; the salt
 * and sample password (set only when secrets are exported) let the importer check the master
 * password that decrypts them.
 */
public class ExportConnections implements JsonSerializable {

	private List<ConnectionConfig> connections = new ArrayList<>();
	private String passwordSalt;
	private String samplePassword;

	public List<ConnectionConfig> getConnections() {
		return connections;
	}

	public String getPasswordSalt() {
		return passwordSalt;
	}

	public void setPasswordSalt(String passwordSalt) {
		this.passwordSalt = passwordSalt;
	}

	public String getSamplePassword() {
		return samplePassword;
	}

	public void setSamplePassword(String samplePassword) {
		this.samplePassword = samplePassword;
	}
}
