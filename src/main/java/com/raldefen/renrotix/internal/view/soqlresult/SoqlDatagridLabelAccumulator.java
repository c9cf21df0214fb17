/*
 * Column label accumulator for the result grid that adds nothing beyond NatTable's
 * ColumnOverrideLabelAccumulator.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.cell.ColumnOverrideLabelAccumulator;

public class SoqlDatagridLabelAccumulator extends ColumnOverrideLabelAccumulator {

	public SoqlDatagridLabelAccumulator(ILayer layer) {
		super(layer);
	}

}
