/*
 * Shows dataload steps in a Datagrid, with a row of buttons to add, clone, edit, delete and
 * reorder steps. The row provider reads the same list object this widget changes. Each action
 * therefore edits that list in place and then refreshes the grid. Selection comes from the grid as
 * row indexes into the list.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepsgrid;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridFixedColumnsDataProvider;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.dataload.ui.stepeditor.DataloadStepEditorDialog;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DataloadStepsWidget extends Composite {
	private List<DataloadStep> steps;
	private DataloadStepsGridRowDataProvider rowProvider;
	private DatagridFixedColumnsDataProvider columnProvider;
	private Datagrid datagrid;
	private Map<DataSourceType, List<String>> dataSourcesMap;

	public DataloadStepsWidget(Composite parent, List<DataloadStep> steps, 
			Map<DataSourceType, List<String>> dataSourcesMap, StepsGridActions actionsCallback) {
		super(parent, SWT.NONE);
		this.dataSourcesMap = dataSourcesMap;
		// The list from initList is handed to the row provider below, so later changes here must
		// act on it in place rather than replace it.
		this.steps = Utils.initList(steps);
		setLayout(new GridLayout(1, false));
		// The same options object is passed to the column provider and then to the Datagrid. Null
		// cells render as empty text, for example a step without an output.
		DatagridOptions options = new DatagridOptions()
				.setNullString("");
		rowProvider = new DataloadStepsGridRowDataProvider(this.steps);
		columnProvider = new DatagridFixedColumnsDataProvider(options, 
				Dtils.listOf("Name", "Type", "Active", "Input", "Output"));
		options
			.setDataProvider(rowProvider)
			.setColumnProvider(columnProvider)
			;
		datagrid = new Datagrid(this, options);
		
		Composite compButtons = new Composite(this, SWT.NONE);
		// One column per button added below, so all seven sit in a single row.
		GridLayout gl_compButtons = new GridLayout(7, false);
		gl_compButtons.marginHeight = 0;
		gl_compButtons.marginWidth = 0;
		compButtons.setLayout(gl_compButtons);
		compButtons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		Utils.newButton(compButtons, "Add", ()->addStep());
		Utils.newButton(compButtons, "Clone", ()->duplicate());
		Utils.newButton(compButtons, "Edit", ()->editStep(getSelectedStep()));
		Utils.newButton(compButtons, "Delete", ()->deleteSelected());
		Utils.newButton(compButtons, "Delete All", ()->deleteAll());
		Utils.newButton(compButtons, "Move Up", ()->moveUp());
		Utils.newButton(compButtons, "Move Down", ()->moveDown());

	}

	protected DataloadStep getSelectedStep() {
		DataloadStep step=null;
		if(!getSelectedRows().isEmpty()) {
			// With several rows selected, only the first entry of the selection is used.
			step = steps.get(getSelectedRows().get(0));
		}
		return step;
	}

	protected void moveUp() {
		List<Integer> selectedRows = getSelectedRows();
		if(selectedRows.isEmpty()) return;
		Integer firstIndex = selectedRows.get(0);
		// The first selected row is already at the top, so nothing moves. With selected rows
		// [2,3], step 2 moves to 1 and then step 3 moves to 2, shifting the block up by one.
		if(firstIndex==0) return;
		
		selectedRows.forEach(oldIndex->{
			if(oldIndex > 0) {
				DataloadStep step = steps.get(oldIndex);
				steps.remove(oldIndex.intValue());
				steps.add(oldIndex - 1, step);
			}
		});
		
		// firstIndex is above zero here, so the row above the old first selection is selected.
		datagrid.selectRow(firstIndex==0? firstIndex: firstIndex-1);
		refresh();
	}

	protected void moveDown() {
		List<Integer> selectedRows = getSelectedRows();
		if(selectedRows.isEmpty()) return;
		Integer lastIndex = selectedRows.get(selectedRows.size()-1);
		if(lastIndex >= (steps.size()-1)) return;
		// Moving from the highest selected index down keeps lower indexes unaffected. With [4,5]
		// in 8 steps, 5 goes to 6, then 4 goes to 5.
		Collections.reverse(selectedRows);
		selectedRows.forEach(oldIndex->{
			if(oldIndex < steps.size()-1) {
				DataloadStep step = steps.get(oldIndex);
				steps.remove(oldIndex.intValue());
				steps.add(oldIndex + 1, step);
			}
			
		});
		
		// The guard above keeps lastIndex below the final index, and the list size does not
		// change. This therefore selects lastIndex+1.
		datagrid.selectRow(lastIndex >= steps.size()? selectedRows.size()-1: lastIndex+1);
		refresh();
	}

	protected void deleteSelected() {
		List<Integer> selectedRows = getSelectedRows();
		if(selectedRows.isEmpty()) return;
		if(!Utils.openQuestion("Deleted Selected Steps?", 
				"Are sure you want to delete selected " + selectedRows.size() + " steps?"))
			return;
		// Keeps the unselected steps in order, then refills the same list object so the row
		// provider still points at it.
		List<DataloadStep> newSteps = new ArrayList<>();
		for (int i = 0; i < steps.size(); i++) {
			if(!selectedRows.contains(i)) {
				newSteps.add(steps.get(i));
			}
		}
		steps.clear();
		steps.addAll(newSteps);
		if(steps.isEmpty()) {
			//Always have atleast one step
			steps.add(new DataloadStep().setType(DataloadType.export));
		}
		refresh();
	}

	private List<Integer> getSelectedRows() {
		return datagrid.getSelection().getSelectedRows();
	}


	@Override
	protected void checkSubclass() {
	}

	public void refresh() {
		datagrid.refresh();
	}

	private void deleteAll() {
		// An empty list needs no confirmation. Otherwise, after confirming, the list is reset to a
		// single new export step rather than left empty.
		if(steps.isEmpty()) return;
		if(!Utils.openQuestion("Delete All Steps?", "Are you sure you want to delete all steps?"))
			return;
		steps.clear();
		steps.add(new DataloadStep().setType(DataloadType.export));
		refresh();
	}

	public void addStep() {
		LicenseLimits.instance.ensureDataloadsMultiStepEnabled();
		// Passing null asks the dialog for a new step. If the dialog is confirmed, the result is
		// appended at the end.
		DataloadStepEditorDialog editor = new DataloadStepEditorDialog(Utils.getMainShell(), null, dataSourcesMap);
		if(Utils.isOk(editor.open())) {
			steps.add(editor.getStep());
			datagrid.refresh();
		}
	}

	public void editStep(DataloadStep step) { 
		// A single-step list can be edited without the multi-step license check.
		if(steps.size() > 1)
			LicenseLimits.instance.ensureDataloadsMultiStepEnabled();
		
		if(step == null) return;
		DataloadStepEditorDialog editor = new DataloadStepEditorDialog(Utils.getMainShell(), step, dataSourcesMap);
		if(Utils.isOk(editor.open())) {
			DataloadStep newStep = editor.getStep();
			if(newStep != null) {
				// The result replaces the step at the first selected row, the same row
				// getSelectedStep read from. The row count is unchanged, so a redraw is done here
				// instead of a refresh.
				steps.set(getSelectedRows().get(0), newStep);
				datagrid.redraw();
			}
		}
	}

	public void duplicate() {
		LicenseLimits.instance.ensureDataloadsMultiStepEnabled();
		List<Integer> selectedRows = getSelectedRows();
		if(selectedRows.isEmpty()) {
			return;
		}
		// Clones are gathered first and appended at the end in selection order, so the selected
		// indexes stay valid inside the loop.
		List<DataloadStep> newSteps = new ArrayList<>();
		for (int i = 0; i < selectedRows.size(); i++) {
			DataloadStep step = steps.get(selectedRows.get(i));
			DataloadStep newStep = JsonMapper.INSTANCE.deepClone(step);
			// For example, "Load" becomes "Load Copy"; a null name gives "null Copy".
			newStep.setName(step.getName() + " Copy");
			newSteps.add(newStep);
		}

		steps.addAll(newSteps);
		refresh();
	}
}
