/*
 * Offers field type codes in a combo: every FieldType except address becomes an entry whose key
 * and value are both its code, and the given value is handed on to KeyValueCombo.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.advanced;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.renrotix.internal.common.KeyValueCombo;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class FieldTypeCombo extends KeyValueCombo {

	public FieldTypeCombo(Composite parent, String value) {
		super(parent, getFieldTypes(), value, false);
	}

	private static Map<String, String> getFieldTypes() {
		// Collectors.toMap throws IllegalStateException if two supported types share a code.
		return Arrays.asList(FieldType.values()).stream().filter(type -> isSupportedType(type))
				.collect(Collectors.toMap(type -> type.getCode(), type -> type.getCode()));
	}

	private static boolean isSupportedType(FieldType type) {
		switch (type) {
		case address:
			return false;
		default:
			break;
		}

		return true;
	}

}
