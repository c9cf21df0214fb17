/*
 * Sets the column header text alignment and font.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.nebula.widgets.nattable.layer.config.DefaultColumnHeaderStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class DatagridColumnHeaderStyleConfiguration extends DefaultColumnHeaderStyleConfiguration {
	public DatagridColumnHeaderStyleConfiguration(DatagridOptions options) {
		// Without a column provider the headers are centred. Otherwise the provider decides, and
		// the interface default also gives CENTER.
		hAlign = options.getColumnProvider() == null ? HorizontalAlignmentEnum.CENTER : options.getColumnProvider().getHorizontalAlign();
		font = Utils.getDialogTextFont();
	}
}
