/*
 * Typed view of a GlobalValueSet query record that reads its MasterLabel field through the
 * inherited getString.
 */
package com.raldefen.renrotix.internal.connection.model.valueset;

import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;

/**
 * A GlobalValueSet record (global picklist).
 */
public class ValueSetRecord extends SfdcRecord {

	public String getMasterLabel() {
		return getString("MasterLabel");
	}
}
