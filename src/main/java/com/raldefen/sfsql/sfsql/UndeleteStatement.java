package com.raldefen.sfsql.sfsql;

/**
 * UNDELETE FROM object [WHERE ...]
 */
public class UndeleteStatement extends DmlStatement {
	@Override
	public String getKeyword() {
		return "undelete";
	}
}
