/*
 * Provides the grid's column headers, one column per proset in the shared model, in model order.
 * Each header shows the model's display label for its proset, every column is fixed at 200 pixels,
 * and every header cell gets the center alignment label.
 */
package com.raldefen.renrotix.internal.compareprosets.objects;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class ObjectSecurityColumnProvider implements DatagridColumnProvider{

	private ObjectSecurityModel model;
	public ObjectSecurityColumnProvider(ObjectSecurityModel model) {
		this.model = model;
	}

	/**
	 * Read from the model on each call, so the count follows whatever list getProsets returns at
	 * that moment.
	 */
	public int getColumnCount() {
		return model.getProsets().size();
	}

	public Object getDataValue(int columnIndex, int rowIndex) {
		Proset proset = model.getProsets().get(columnIndex);
		return model.getProsetDisplayLabel(proset);
	}

	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.RIGHT;
	}


	public int getWidth(int columnIndex) {
		return 200;
	}

	public void accumulateConfigLabels(LabelStack configLabels,int columnPosition, int rowPosition) {
		configLabels.addLabel("RENROTIX_HALIGN_CENTER");
		
	}

	

	
}
