/*
 * Collects the warnings and per-field results of a comparison. Both lists are synchronized, so
 * several threads can add to them.
 */
package com.raldefen.renrotix.internal.comparefields.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompareFieldsResult {
	public List<String> warnings = java.util.Collections.synchronizedList(new ArrayList<>());
	public List<CompareFieldsResultField> fields = Collections.synchronizedList(new ArrayList<>());
}
