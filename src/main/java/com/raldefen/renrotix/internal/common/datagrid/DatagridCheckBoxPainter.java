/*
 * Paints checkbox cells. Checked cells get the checkmark image, and unchecked cells get the image
 * looked up with an empty path. A null value counts as unchecked, a Boolean is used as is, and any
 * other value goes through TypeUtils.toBoolean.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.CheckBoxPainter;

public class DatagridCheckBoxPainter extends CheckBoxPainter {

	public DatagridCheckBoxPainter() {
		// The final true asks the CheckBoxPainter superclass to paint the cell background under
		// the image.
		super(UIResources.getImage("icons2/checkmark.png;icons2/checkmark_dark.png"), 
				UIResources.getImage(""), true);
	}

	@Override
	protected boolean isChecked(ILayerCell cell, IConfigRegistry configRegistry) {
		if (cell.getDataValue() == null) {
			return false;
		}

		if (cell.getDataValue() instanceof Boolean) {
			return (Boolean) cell.getDataValue();
		} else {
			return TypeUtils.toBoolean(cell.getDataValue());
		}
	}

}
