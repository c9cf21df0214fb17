package com.raldefen.sfsql.utils;

/**
 * A syntax error; the message names the line and column, and the getters give the position the
 * editor marks (offset counts characters from 0, line and column count from 1).
 */
public class SfSqlParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int offset;
	private final int line;
	private final int column;

	public SfSqlParseException(String message, int offset, int line, int column) {
		super("Syntax error at line " + line + ", column " + column + ": " + message);
		this.offset = offset;
		this.line = line;
		this.column = column;
	}

	public int getOffset() {
		return offset;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}
}
