/*
 * Checks, ignoring case, whether a file's header has a given field name; the reader is stopped in
 * finally, so the file is released even when the check throws.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import java.io.File;

public class CsvUtils {

	public static boolean containsField (File file, String fieldToCheck) {

		CsvReader reader = new CsvReader(file);
		try {
			boolean present = reader.getFieldNames().stream()
				.filter(field -> field.equalsIgnoreCase(fieldToCheck))
				.findAny()
				.isPresent();
			return present;
		} finally {
			reader.stopParsing();
		}
	}
}
