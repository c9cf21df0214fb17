/*
 * Keeps the filters of each table, keyed by table id, and moves a re-added filter to the end of
 * its table's list.
 */
package com.raldefen.renrotix.internal.common.datatable.filter.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.Map;

public class DatatableFilters {

    private Map<String, List<DatatableFilter>> filters = Dtils.newMapIgnoreCase();

    public List<DatatableFilter> getFilters(String tableId) {
        return Utils.initList(filters.get(tableId));
    }

    /**
     * Removing before adding keeps one copy of a filter equal to the new one and places it last.
     * The list is then stored back under tableId, so the map keeps whatever list getFilters handed
     * out.
     */
    public void addFilter(String tableId, DatatableFilter filter) {

        List<DatatableFilter> filters = getFilters(tableId);
        filters.remove(filter);
        filters.add(filter);
        this.filters.put(tableId, filters);
    }

}
