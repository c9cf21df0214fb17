/*
 * Holds the list of compare data profiles, starting out empty.
 */
package com.raldefen.renrotix.internal.comparedata.model;

import java.util.ArrayList;
import java.util.List;

public class CompareDataContent {
	public List<CompareDataProfile> profiles = new ArrayList<>();

}
