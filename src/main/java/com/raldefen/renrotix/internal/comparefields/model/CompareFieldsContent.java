/*
 * Top-level holder for the saved profiles, which start as an empty list.
 */
package com.raldefen.renrotix.internal.comparefields.model;

import java.util.ArrayList;
import java.util.List;

public class CompareFieldsContent {
	public List<CompareFieldsProfile> profiles = new ArrayList<>();
}
