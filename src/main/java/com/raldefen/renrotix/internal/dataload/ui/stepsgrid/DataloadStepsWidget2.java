/*
 * Shows dataload steps in a DatatableGrid under a toolbar of search, add, clone, edit, delete and
 * move actions. The grid hands back selected step objects rather than row numbers. Each step's
 * index field, set by refresh through populateStepNums, maps a selected step back to its list
 * position. Every action that changes the list must end with refresh, or those indexes and the
 * Step# column go stale.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepsgrid;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.dataload.ui.stepeditor.DataloadStepEditorDialog;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DataloadStepsWidget2 extends RfeMarginComposite {
	private List<DataloadStep> steps;
	private Map<DataSourceType, List<String>> dataSourcesMap;
	private DatatableGrid<DataloadStep> grid;
	private RfeToolBar tb;

	public DataloadStepsWidget2(Composite parent, List<DataloadStep> steps, 
			Map<DataSourceType, List<String>> dataSourcesMap, StepsGridActions actionsCallback) {
		super(parent, SWT.NONE);
		this.dataSourcesMap = dataSourcesMap;
		this.steps = Utils.initList(steps);
		// The toolbar is built first because the grid's status consumer writes to tb. The search
		// callback reads grid only when it is invoked, by which time createGrid has set it.
		createToolBar(this);
		createGrid(this);
		// Numbers the steps and loads them into the grid for the first time.
		refresh();
	}

	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);

		tb.addSearchRows((val)-> {grid.setSearchRows(val); });
		tb.separator();
		tb.buttonNew("New Step", "Adds new Dataload Step", this::addStep);
		tb.buttonClone("Duplicates the currently selected Dataload steps", this::duplicate);
		tb.buttonEdit("Edit", "Edits selected Dataload Step. If more than one is selected, edits the first one", this::editStep);
		tb.buttonDelete("Delete", "Deletes selected Dataload sSeps", this::deleteSelected);
		tb.separator();
		tb.buttonMoveUp(this::moveUp);
		tb.buttonMoveDown(this::moveDown);
		
		tb.separator();
		tb.addStatus();

	}

	private void createGrid(Composite comp) {
		DatatableOptions<DataloadStep> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName());
		options.setEditable(true);
		// Columns stay read-only unless enabled one at a time; below, only Name and Active are
		// enabled.
		options.setColumnsEditableByDefault(false);
		options.setEditOnSingleClick(true);
		// The selections passed to the handler are ignored; editStep reads the grid's current
		// selection instead.
		options.setOpenHandler((sels)-> this.editStep());
		options.setStatusConsumer(msg->tb.setStatus(msg));
		
		// Shows the zero-based index from populateStepNums, so the first step shows 0.
		options.addColumn("Step#", DatatableColType.int_, 75, v->v.getIndex());
		
		DatatableCol<DataloadStep> col = options.addColumn("Name", DatatableColType.text, 200, v->v.getName());
		col.setEditable(true);
		// Edits to the cell are written straight into the step object in the list.
		col.setEditorValueSetter((item, newvalue)->{ item.setName(TypeUtils.toString(newvalue)); });
		
		options.addColumn("Type", DatatableColType.text, 100, v->v.getType().getUILabel());
		
		col = options.addColumn("Active", DatatableColType.boolean_, 75, v->v.isActive());
		col.setEditable(true);
		col.setEditorValueSetter((item, newvalue)->{ item.setActive(TypeUtils.toBoolean(newvalue)); });
		
		options.addColumn("Input", DatatableColType.text, 400, item->item.getInput().getUrl());
		options.addColumn("Output", DatatableColType.text, 400, item->(item.getOutput()==null)? null: item.getOutput().getUrl());
		grid = new DatatableGrid<>(comp, options);

	}
	
	/**
	 * Stores each step's list position in the step itself. The move, delete and duplicate actions
	 * read these values back as list indexes.
	 */
	private void populateStepNums() {
		for (int i = 0; i < steps.size(); i++) {
			steps.get(i).setIndex(i);
		}
		
	}

	protected DataloadStep getSelectedStep() {
		return grid.getSelection();
	}
	
	protected List<DataloadStep> getSelectedSteps() {
		return grid.getSelections();
	}
	
	protected void moveUp() {
		List<DataloadStep> selectedSteps = getSelectedSteps();
		if(selectedSteps.isEmpty()) {
			Utils.setStatusError("No Dataload Steps are selected. Please select one or more Dataload Steps and try again.");
			return;
		}
		// With indices [2,3], step 2 moves to 1 and then step 3 moves to 2, shifting the block up
		// by one.
		List<Integer> indices = Dtils.mapValues(selectedSteps, step->step.getIndex());
		
		Integer firstIndex = indices.get(0);
		if(firstIndex==0) return;
		
		indices.forEach(oldIndex->{
			if(oldIndex > 0) {
				DataloadStep step = steps.get(oldIndex);
				steps.remove(oldIndex.intValue());
				steps.add(oldIndex - 1, step);
			}
		});
		
		refresh();
		// refresh renumbers first, so this index is the step's new position, which is 1 in the
		// example above.
		grid.setSelection(selectedSteps.get(0).getIndex());
	}

	protected void moveDown() {
		List<DataloadStep> selectedSteps = getSelectedSteps();
		if(selectedSteps.isEmpty()) {
			Utils.setStatusError("No Dataload Steps are selected. Please select one or more Dataload Steps and try again.");
			return;
		}
		List<Integer> indices = Dtils.mapValues(selectedSteps, step->step.getIndex());
		Integer lastIndex = indices.get(indices.size()-1);
		if(lastIndex >= (steps.size()-1)) return;
		// Reversed so the highest index moves first. With [4,5] in 8 steps, 5 goes to 6 and then 4
		// goes to 5, and lower indexes are not disturbed.
		Collections.reverse(indices);
		indices.forEach(oldIndex->{
			if(oldIndex < steps.size()-1) {
				DataloadStep step = steps.get(oldIndex);
				steps.remove(oldIndex.intValue());
				steps.add(oldIndex + 1, step);
			}
			
		});
		
		refresh();
		// Selects the last of the originally selected steps at its renumbered index.
		grid.setSelection(Dtils.lastOrNull(selectedSteps).getIndex());
	}

	protected void deleteSelected() {
		List<DataloadStep> selectedSteps = getSelectedSteps();
		if(selectedSteps.isEmpty()) {
			Utils.setStatusError("No Dataload Steps are selected. Please select one or more Dataload Steps and try again.");
			return;
		}
		// The confirmation names the selected steps as well as counting them.
		if(!Utils.openQuestion("Deleted Selected Steps?", 
				"Are sure you want to delete selected " + selectedSteps.size() + " steps "
						+ Dtils.mapValues(selectedSteps, DataloadStep::getName) + "?"))
			return;
		
		// Indexes are read before the list is rebuilt, since they match list positions only until
		// the next refresh.
		List<Integer> indices = Dtils.mapValues(selectedSteps, step->step.getIndex());
		List<DataloadStep> newSteps = new ArrayList<>();
		for (int i = 0; i < steps.size(); i++) {
			if(!indices.contains(i)) {
				newSteps.add(steps.get(i));
			}
		}
		// The same list object is refilled; refresh then renumbers it and passes it to the grid
		// again.
		steps.clear();
		steps.addAll(newSteps);
		if(steps.isEmpty()) {
			//Always have atleast one step
			steps.add(new DataloadStep().setType(DataloadType.export));
		}
		refresh();
	}

	@Override
	protected void checkSubclass() {
	}

	public void addStep() {
		LicenseLimits.instance.ensureDataloadsMultiStepEnabled();
		DataloadStepEditorDialog editor = new DataloadStepEditorDialog(Utils.getMainShell(), null, dataSourcesMap);
		if(Utils.isOk(editor.open())) {
			steps.add(editor.getStep());
			refresh();
		}
	}

	public void editStep() {
		// Only the first selected step is edited when several are selected.
		DataloadStep step = grid.getSelection();
		if(step == null) {
			Utils.setStatusError("No Dataload Steps are selected. Please select a Dataload Step and try again.");
			return; 
		}
		
		if(steps.size() > 1)
			LicenseLimits.instance.ensureDataloadsMultiStepEnabled();
		
		DataloadStepEditorDialog editor = new DataloadStepEditorDialog(Utils.getMainShell(), step, dataSourcesMap);
		if(!Utils.isOk(editor.open())) return;
		
		// The list itself is not written to here. A non-null result from the dialog only triggers
		// a refresh to show the step's current values.
		DataloadStep newStep = editor.getStep();
		if(newStep != null) {
			refresh();
		}
	}

	public void duplicate() {
		LicenseLimits.instance.ensureDataloadsMultiStepEnabled();
		List<DataloadStep> selectedSteps = getSelectedSteps();
		if(selectedSteps.isEmpty()) {
			Utils.setStatusError("No Dataload Steps are selected. Please select one or more Dataload Steps and try again.");
			return;
		}
		List<Integer> indices = Dtils.mapValues(selectedSteps, step2->step2.getIndex());
		List<DataloadStep> newSteps = new ArrayList<>();
		// Clones are appended after the loop, so the indexes stay valid inside it. With 3 steps,
		// cloning step 0 named "X" adds "X Copy", which refresh numbers 3.
		for(int i=0; i<indices.size(); i++) {
			DataloadStep step = steps.get(indices.get(i));
			DataloadStep newStep = step.deepClone();
			newStep.setName(step.getName() + " Copy");
			newSteps.add(newStep);
		}

		steps.addAll(newSteps);
		refresh();
	}

	public void refresh() {
		// Renumbering must come before setInput so that the Step# column and the indexes read from
		// selections match list positions.
		populateStepNums();
		grid.setInput(steps);
	}
}
