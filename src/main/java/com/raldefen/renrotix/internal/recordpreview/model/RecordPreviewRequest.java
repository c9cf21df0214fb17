/*
 * Carries a connection and its source text, with record ids extracted from that text in the
 * constructor. setIds can replace the extracted ids afterwards. The preview widget ignores
 * requests that have no connection or no ids.
 */
package com.raldefen.renrotix.internal.recordpreview.model;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RecordPreviewRequest {

	private Connection conn;
	private String text;
	/**
	 * The initial empty list is always replaced by the constructor's extraction result.
	 */
	private List<String> ids = new ArrayList<>();

	public RecordPreviewRequest(Connection conn, String text) {
		super();
		this.conn = conn;
		this.text = text;
		this.ids = Utils.extractIds(text);
	}

	public Connection getConn() {
		return conn;
	}

	public String getText() {
		return text;
	}

	public List<String> getIds() {
		return ids;
	}

	public RecordPreviewRequest setIds(List<String> ids) {
		this.ids = ids;
		return this;
	}

	@Override
	public String toString() {
		return "RecordPreviewRequest [conn=" + conn + ", text=" + text + ", ids=" + ids + "]";
	}
	
	

}
