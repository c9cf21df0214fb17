/*
 * Adapts a list of dataload steps to a five-column grid, with rows indexed into the list. Column
 * indexes 0 to 4 map to name, type, active flag, input URL and output URL. Only the name column
 * takes edits, and these are written straight into the step objects.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepsgrid;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;

import java.util.List;

public class DataloadStepsGridRowDataProvider implements DatagridDataProvider {
	
	private List<DataloadStep> steps;
	
	public DataloadStepsGridRowDataProvider(List<DataloadStep> steps) {
		// Keeps the caller's list itself, so steps added or removed there change the row count
		// reported here.
		this.steps = steps;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		switch(columnIndex) {
			case 0: 
				return steps.get(rowIndex).getName();
				
			case 1:
				return steps.get(rowIndex).getType();
			
			case 2:
				return steps.get(rowIndex).isActive();

			case 3:
				return getUrl(steps.get(rowIndex).getInput());
				
			case 4:
				// A step with no output yields null here, through getUrl's null check.
				return getUrl(steps.get(rowIndex).getOutput());
			
			default:
				return null;
			
		}
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		switch(columnIndex) {
			case 0:
				// The edited value is turned into text and passed through nullIfEmpty before it is
				// stored; edits to any other column index are ignored.
				steps.get(rowIndex).setName(Dtils.nullIfEmpty(TypeUtils.toString(newValue)));
				break;
		}
	}
	
	
	private String getUrl(StepSource stepSource) {
		return stepSource == null? null: stepSource.getUrl();
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

	@Override
	public int getRowCount() {
		return steps.size();
	}

}
