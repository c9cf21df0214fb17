/*
 * Keeps a mutable list of analysis jobs that callers append to with add or filter with delete.
 */
package com.raldefen.renrotix.internal.fielddataanalysis.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class FdaContent {
	public List<FdaJob> items = new ArrayList<FdaJob>();
	
	public void add(FdaJob req) {
		items.add(req);
	}
	
	public void delete(List<FdaJob> toBeDeleted) {
		// contains relies on FdaJob.equals, so jobs are matched by id; the field is replaced by a
		// new list rather than edited in place.
		items = items.stream().filter(item -> !toBeDeleted.contains(item)).collect(Collectors.toList());
	}
}
