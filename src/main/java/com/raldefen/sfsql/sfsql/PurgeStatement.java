package com.raldefen.sfsql.sfsql;

/**
 * PURGE FROM object [WHERE ...]: empties the matching records from the recycle bin.
 */
public class PurgeStatement extends DmlStatement {
	@Override
	public String getKeyword() {
		return "purge";
	}
}
