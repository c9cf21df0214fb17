package com.raldefen.common.excel;

/**
 * Options of an Excel export.
 */
public class ExcelOptions {
	/**
	 * Cuts text longer than Excel's cell limit instead of failing.
	 */
	private boolean trimToMaxLength;

	/**
	 * Cuts text longer than Excel's cell limit instead of failing.
	 */
	public boolean isTrimToMaxLength() {
		return trimToMaxLength;
	}

	/**
	 * Cuts text longer than Excel's cell limit instead of failing.
	 * @return {@code this}.
	 */
	public ExcelOptions setTrimToMaxLength(boolean trimToMaxLength) {
		this.trimToMaxLength = trimToMaxLength;
		return this;
	}
}
