/*
 * Public-field holder; the Boolean flags may be null when unset.
 */
package com.raldefen.renrotix.internal.connection.model.sobject;

import java.util.List;

public class FilteredLookupInfo {
	public List<String> controllingFields;
    public Boolean dependent;
    public Boolean optionalFilter;
}
