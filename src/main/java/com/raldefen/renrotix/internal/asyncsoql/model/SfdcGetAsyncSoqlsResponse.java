/*
 * Wraps a list of AsyncSoql jobs, empty unless filled.
 */
package com.raldefen.renrotix.internal.asyncsoql.model;

import java.util.ArrayList;
import java.util.List;

public class SfdcGetAsyncSoqlsResponse {
	public List<AsyncSoql> asyncQueries = new ArrayList<>();
}
