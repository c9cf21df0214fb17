package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;

/**
 * Static helpers for building data tables.
 */
public class DatatableUtils {

	private DatatableUtils() {
	}

	/**
	 * Column type that formats and sorts values of the given Salesforce field; unknown and
	 * text-like types give text.
	 */
	public static DatatableColType getColType(SobjectField field) {
		if (field == null) {
			return DatatableColType.text;
		}
		if (field.isTypeBoolean()) {
			return DatatableColType.boolean_;
		}
		if (field.isTypeDatetime()) {
			return DatatableColType.datetime;
		}
		if (field.isTypeDate()) {
			return DatatableColType.date;
		}
		if (field.isTypeIntBased()) {
			return DatatableColType.int_;
		}
		if (field.isTypeDoubleBased()) {
			return DatatableColType.number;
		}
		if (field.isTypeUrl()) {
			return DatatableColType.url;
		}
		return DatatableColType.text;
	}
}
