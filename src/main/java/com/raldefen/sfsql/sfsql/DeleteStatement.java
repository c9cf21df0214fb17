package com.raldefen.sfsql.sfsql;

/**
 * DELETE [HARD] FROM object [WHERE ...]; HARD empties the records from the recycle bin too.
 */
public class DeleteStatement extends DmlStatement {
	private boolean hard;

	public boolean isHard() {
		return hard;
	}

	public void setHard(boolean hard) {
		this.hard = hard;
	}

	@Override
	public String getKeyword() {
		return "delete";
	}

	@Override
	public String toString() {
		return print(hard ? " HARD FROM" : " FROM", "");
	}
}
