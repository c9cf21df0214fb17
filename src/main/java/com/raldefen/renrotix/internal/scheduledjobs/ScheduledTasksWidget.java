/*
 * Lists a job's tasks in a grid beside a ScheduledTaskWidget editor, with toolbar actions to
 * search, add, duplicate, delete and reorder them. It works on its own list, built from the job's
 * tasks through JsonMapper.deepClone, and sets that list on the job only in syncUiToModel. Each
 * grid selection first writes the editor's controls back into the task shown so far, then shows
 * the newly selected task. Order values are swapped during moves and renumbered from zero when
 * saving.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledTask;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ScheduledTasksWidget extends RfeFillingComposite {

	private Datatable<ScheduledTask> grid;
	private RfeToolBar tb;
	private ScheduledTaskWidget widget;
	/**
	 * Working list changed by every toolbar action; it reaches the job only through syncUiToModel.
	 */
	private List<ScheduledTask> tasks;
	private RfeSash sash;
	private Consumer<Message> messageConsumer;
	private ScheduledJob job;

	public ScheduledTasksWidget(Composite parent, ScheduledJob job, Consumer<Message> messageConsumer) {
		super(parent);
		this.job = job;
		// Each task goes through deepClone and has the original task's job set on the result.
		this.tasks = job.getTasks().stream().map(task -> JsonMapper.INSTANCE.deepClone(task).setJob(task.getJob())).collect(Collectors.toList());
		this.messageConsumer = messageConsumer;
		createControls(this);
	}

	private void createControls(Composite comp) {
		createToolbar(comp);

		// Shadows the field of the same name; createWidget is what stores the sash in the field.
		RfeSash sash = new RfeSash(comp, SWT.HORIZONTAL);
		createGrid(sash);
		createWidget(sash);
		sash.setSizes(1, 1);

		setInput();
	}

	private void createToolbar(Composite comp) {
		tb = new RfeToolBar(comp);
		// The search text filters grid rows; setInput reapplies it after each refresh so the
		// filter survives edits.
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.separator();

		tb.buttonNew(() -> addNew());
		tb.buttonClone(() -> duplicate());
		tb.buttonDelete(() -> delete());
		tb.separator();

		tb.buttonMoveUp(() -> moveUp());
		tb.buttonMoveDown(() -> moveDown());
		tb.separator();

		tb.addStatus();
	}

	private void moveDown() {
		if (grid.getSelections().isEmpty()) {
			this.messageConsumer.accept(Message.error(("Please select one or more tasks to move down")));
			return;
		}

		// Sorting by order first makes list position match the order column before neighbours are
		// swapped.
		tasks = tasks.stream().sorted(TypeUtils.compare(v -> v.getOrder())).collect(Collectors.toList());
		// The callback exchanges the two tasks' order values. For example, moving down the task
		// with order 1 when the next has order 2 leaves them with orders 2 and 1.
		Utils.moveDown(tasks, grid.getSelections(), (v1, v2) -> {
			int order = v1.getOrder();
			v1.setOrder(v2.getOrder());
			v2.setOrder(order);
		});

		setInput();
	}

	private void moveUp() {
		if (grid.getSelections().isEmpty()) {
			this.messageConsumer.accept(Message.error(("Please select one or more tasks to move up")));
			return;
		}

		tasks = tasks.stream().sorted(TypeUtils.compare(v -> v.getOrder())).collect(Collectors.toList());
		Utils.moveUp(tasks, grid.getSelections(), (v1, v2) -> {
			int order = v1.getOrder();
			v1.setOrder(v2.getOrder());
			v2.setOrder(order);
		});

		setInput();
	}

	private void delete() {
		if (grid.getSelections().isEmpty()) {
			this.messageConsumer.accept(Message.error(("Please select one or more tasks to delete it")));
			return;
		}

		// Removal relies on List.contains, which matches tasks by equals.
		List<ScheduledTask> selections = grid.getSelections();
		Iterator<ScheduledTask> it = tasks.iterator();
		while (it.hasNext()) {
			if (selections.contains(it.next()))
				it.remove();
		}

		setInput();
		// Refreshes the editor so it no longer shows a removed task.
		handleSelection();
	}

	private void duplicate() {
		if (grid.getSelections().isEmpty()) {
			this.messageConsumer.accept(Message.error(("Please add or select at least one task before duplicating it")));
			return;
		}

		Utils.clone(tasks, grid.getSelections());
		setInput();
	}

	private void addNew() {
		ScheduledTask task = new ScheduledTask();
		task.setJob(job);
		// One above the highest order; in an empty list getMaxOrder gives -1, so the first task
		// gets order 0.
		task.setOrder(getMaxOrder() + 1);

		tasks.add(task);

		setInput();

		// The new task was appended, so the last element is the task to select.
		grid.setSelection(Dtils.lastOrNull(tasks));
		widget.setFocus();
	}

	private int getMaxOrder() {
		return tasks.stream().map(task -> task.getOrder()).max(TypeUtils::compare).orElse(-1);
	}

	private void setInput() {
		grid.setInput(tasks);
		grid.setSearchRows(tb.getSearchDataQuery());
	}

	private void createWidget(RfeSash sash) {
		this.sash = sash;
		widget = new ScheduledTaskWidget(sash);
	}

	private void createGrid(RfeSash sash) {
		DatatableOptions<ScheduledTask> options = new DatatableOptions<>();
		options.setTableId(getClass().getCanonicalName());
		options.setStatusConsumer(msg -> tb.setStatus(msg));

		options.setShowFilter(false);
		options.setSelectionHandler(sels -> handleSelection());
		options.setRecordsPlural("Tasks");
		options.setVirtual(false);

		options.addColumn("Order", DatatableColType.int_, 50, v -> v.getOrder());
		options.addColumn("Name", DatatableColType.text, 200, v -> v.getName());
		options.addColumn("Active", DatatableColType.boolean_, 50, v -> v.isActive());
		options.addColumn("Type", DatatableColType.text, 75, v -> v.getType());

		grid = new Datatable<>(sash, options);
	}

	/**
	 * The editor's edits are written back before switching tasks, and setInput then redraws the
	 * grid so changed names or types appear.
	 */
	private void handleSelection() {
		this.widget.syncUiToModel();
		this.widget.setTask(grid.getSelection());
		setInput();
	}

	/**
	 * Only checks that at least one task exists.
	 */
	public boolean validate() {
		if (tasks.isEmpty()) {
			messageConsumer.accept(Message.error("Please add at least one task"));
			return false;
		}

		return true;
	}

	public void syncUiToModel() {
		widget.syncUiToModel();

		// Orders are made contiguous from zero: tasks with orders 0, 2 and 5 become 0, 1 and 2.
		Collections.sort(tasks, TypeUtils.compare(v -> v.getOrder()));
		for (int i = 0; i < tasks.size(); i++) {
			tasks.get(i).setOrder(i);
		}

		// The working list is set on the job here and not before.
		this.job.setTasks(tasks);
	}
}
