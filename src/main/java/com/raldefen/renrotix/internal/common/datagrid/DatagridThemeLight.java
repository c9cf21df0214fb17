/*
 * Sets up a light NatTable theme by overriding fields of the modern theme in its constructor. It
 * sets the grid text font, white and tinted alternating rows, selection colours from Colors and a
 * one-pixel solid border around the selection anchor.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.renrotix.internal.utils.Colors;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.nebula.widgets.nattable.style.BorderStyle;
import org.eclipse.nebula.widgets.nattable.style.theme.ModernNatTableThemeConfiguration;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;

public class DatagridThemeLight extends ModernNatTableThemeConfiguration {
	
	public DatagridThemeLight() {
		
		defaultSelectionFont = Utils.getGridTextFont();
		defaultFont = Utils.getGridTextFont();
		// Column header cells keep their normal colours while selected, so a header doesn't change
		// colour when its column is selected.
		cHeaderSelectionBgColor = cHeaderBgColor;
		cHeaderSelectionFgColor = cHeaderFgColor;
		
		evenRowBgColor = GUIHelper.COLOR_WHITE;
		oddRowBgColor = Colors.COLOR_GRID_ODD_BG;

		defaultSelectionBgColor =  Colors.COLOR_GRID_SELECTION_BG;
		// Selected text keeps the default foreground, so only the background marks a selection.
		defaultSelectionFgColor = defaultFgColor;
		selectionAnchorSelectionBgColor = Colors.COLOR_GRID_SELECTION_BG;
		selectionAnchorSelectionFgColor =  defaultFgColor;
		selectionAnchorBorderStyle = new BorderStyle(1, Colors.COLOR_GRID_SELECTION_BORDER, BorderStyle.LineStyleEnum.SOLID);
	}

}
