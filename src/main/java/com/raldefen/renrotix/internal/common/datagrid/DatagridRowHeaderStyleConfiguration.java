/*
 * Row header style based on the library defaults, using the dialog text font and an alignment
 * taken from the row provider if one is set, otherwise from the options' rowHeaderHAlign.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.nebula.widgets.nattable.layer.config.DefaultRowHeaderStyleConfiguration;

public class DatagridRowHeaderStyleConfiguration extends DefaultRowHeaderStyleConfiguration {
    public DatagridRowHeaderStyleConfiguration(DatagridOptions options) {
        font = Utils.getDialogTextFont();
        hAlign = options.getRowProvider() == null ? options.getRowHeaderHAlign().toNattableEnum() :
        	options.getRowProvider().getHorizontalAlign();
    }

}
