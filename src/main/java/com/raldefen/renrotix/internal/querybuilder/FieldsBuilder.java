/*
 * Keeps the ordered list of field names for a query on one chosen object, and shows it in a
 * multi-select list with move buttons beside it. Names are added from every field of the object,
 * from picked field groups or from FieldsPickerDialog. Each added name goes into two ItemsLists:
 * fields holds the order the user sees and edits, while fieldsSorted changes only on add, remove
 * and clear, so a sort toggle can restore it later. Every change reloads the list widget from
 * fields and then runs fieldsUpdateCallback. setSobject must be called first, because the add
 * actions only report an error while no object is set.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.ItemsList;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.fieldgroup.FieldGroupPickerDialog;
import com.raldefen.renrotix.internal.fieldgroup.model.FieldGroup;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.wb.swt.ResourceManager;

@SuppressWarnings("unchecked")
public class FieldsBuilder extends Composite {
	/**
	 * Display order: the list widget is reloaded from this, the move buttons and sortAsc/sortDesc
	 * reorder it, and getFields returns it.
	 */
	private ItemsList<String> fields = new ItemsList<String>(String.CASE_INSENSITIVE_ORDER, true);
	/**
	 * Holds the same names as fields but is never reordered here; the third sort state copies it
	 * back into fields.
	 */
	private ItemsList<String> fieldsSorted = new ItemsList<String>(String.CASE_INSENSITIVE_ORDER, true);
	private List fieldsList;
	private Connection conn;
	private SobjectDetails sobject;
	/**
	 * Cycles 0 (ascending), 1 (descending), 2 (restore from fieldsSorted); starting at 2 makes the
	 * first Sort press sort ascending.
	 */
	private int sortOrder = 2;
	/**
	 * Run after every change to the field list so the owner can react to the new list.
	 */
	private Runnable fieldsUpdateCallback;
	private Consumer<String> errorStatusConsumer;

	public FieldsBuilder(Composite parent, Connection conn, Runnable fieldsUpdateCallback,
			Consumer<String> errorStatusConsumer) {
		super(parent, SWT.NONE);

		this.conn = conn;
		this.fieldsUpdateCallback = fieldsUpdateCallback;
		this.errorStatusConsumer = errorStatusConsumer;

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		// The action bar spans both grid columns and is created before the list, so it takes the
		// whole first row and the list and move buttons share the row below.
		initFieldActions();

		fieldsList = new List(this, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// Double-click on an empty list adds every field of the object; on a list with items it
		// removes the selected ones.
		fieldsList.addMouseListener(Utils.mouseDoubleClick(event -> {
			if (fieldsList.getItemCount() == 0) {
				addAll();
			} else {
				removeSelected();
			}
		}));

		fieldsList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fieldsList.setFont(Utils.getGridTextFont());

		Composite compMoveButtons = new Composite(this, SWT.NONE);
		compMoveButtons.setLayout(new GridLayout(1, false));
		compMoveButtons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));

		Button btnTop = new Button(compMoveButtons, SWT.NONE);
		btnTop.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/bullet_arrow_top.png"));
		btnTop.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				moveTop();
			}
		});

		Button btnUp = new Button(compMoveButtons, SWT.NONE);
		btnUp.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/bullet_arrow_up.png"));
		btnUp.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				moveUp();
			}
		});

		Button btnDown = new Button(compMoveButtons, SWT.NONE);
		btnDown.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/bullet_arrow_down.png"));
		btnDown.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				moveDown();
			}
		});

		Button btnBottom = new Button(compMoveButtons, SWT.NONE);
		btnBottom.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/bullet_arrow_bottom.png"));
		btnBottom.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				moveBottom();
			}
		});
	}

	private void initFieldActions() {
		Composite compActions = new Composite(this, SWT.NONE);
		GridLayout gl_compActions = new GridLayout(6, false);
		gl_compActions.verticalSpacing = 0;
		gl_compActions.marginWidth = 0;
		gl_compActions.marginHeight = 0;
		gl_compActions.horizontalSpacing = 0;
		compActions.setLayout(gl_compActions);
		compActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button btnAddAll = new Button(compActions, SWT.NONE);
		btnAddAll.setText("Add All");
		btnAddAll.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				addAll();
			}
		});
		btnAddAll.setToolTipText("Add all fields in the object");
		btnAddAll.setImage(null);

		Button btnAdd = new Button(compActions, SWT.NONE);
		btnAdd.setText("Search and Add");
		btnAdd.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				searchAndAddFields();
			}
		});
		btnAdd.setToolTipText("Open fields picker");
		btnAdd.setImage(null);

		Button btnFg = new Button(compActions, SWT.NONE);
		btnFg.setText("Add Field Group");
		btnFg.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				addFieldsFromFieldGroup();
			}
		});
		btnFg.setToolTipText("Add fields from Field Group");

		Button btnRemoveSelected = new Button(compActions, SWT.NONE);
		btnRemoveSelected.setText("Remove");
		btnRemoveSelected.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				removeSelected();
			}
		});
		btnRemoveSelected.setToolTipText("Remove selected fields from query");
		btnRemoveSelected.setImage(null);

		Button btnRemoveAll = new Button(compActions, SWT.NONE);
		btnRemoveAll.setText("Remove All");
		btnRemoveAll.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				removeAll();
			}
		});
		btnRemoveAll.setToolTipText("Remove all fields from query");
		btnRemoveAll.setImage(null);

		Button btnSort = new Button(compActions, SWT.NONE);
		btnSort.setText("Sort");
		btnSort.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				toggleSort();
			}
		});
		btnSort.setToolTipText("Sort fields in ascending or descending order");
		btnSort.setImage(null);
	}

	/**
	 * Passes the current selection indices to a reorder of fields, reloads the widget from the
	 * reordered list, then selects the indices the reorder returned so the moved names stay
	 * selected.
	 */
	protected void shift(Function<int[], int[]> function) {
		int[] newIndices = function.apply(fieldsList.getSelectionIndices());
		fieldsList.setItems(fields.getItemsArray(new String[fields.size()]));
		fieldsList.setSelection(newIndices);
		fieldsUpdateCallback.run();
	}

	protected void moveTop() {
		shift(indices -> fields.moveTop(indices));
	}

	protected void moveUp() {
		shift(indices -> fields.moveUp(indices));
	}

	protected void moveDown() {
		shift(indices -> fields.moveDown(indices));
	}

	protected void moveBottom() {
		shift(indices -> fields.moveBottom(indices));
	}

	/**
	 * Needs an object; the dialog is modal, and nothing changes unless it closes with OK.
	 */
	protected void addFieldsFromFieldGroup() {
		if (sobject == null) {
			errorStatusConsumer.accept("Please select an object first and try again");
			return;
		}

		FieldGroupPickerDialog dialog = new FieldGroupPickerDialog(Utils.getMainShell(), conn, sobject.getName());
		if (!Utils.isOk(dialog.open())) {
			return;
		}

		java.util.List<FieldGroup> fieldGroups = dialog.getFieldGroups();
		// Adds the names of the object's fields in each chosen group, one by one, through addField
		// so both lists get them.
		fieldGroups.forEach(fg -> sobject.getFields(fg).stream().map(fld -> fld.getName())
				.forEach(fld -> addField(fld)));
		// The widget is reloaded once after every group has been added, not once per name.
		setNewItems(fields.getItems());
	}

	/**
	 * Adds to both lists together so fieldsSorted stays a full record of the names in fields.
	 */
	private void addField(String fld) {
		fields.add(fld);
		fieldsSorted.add(fld);
	}

	protected void searchAndAddFields() {
		if (sobject == null) {
			errorStatusConsumer.accept("Please select an object first and try again");
			return;
		}

		// The current names go in as already picked so the picker hides them, and
		// acceptPickedFields is the consumer, which the picker can call more than once while it
		// stays open.
		new FieldsPickerDialog(Utils.getMainShell(), conn, sobject, true, true, fields.getItems(), this::acceptPickedFields).open();
	}

	public void acceptPickedFields(ItemsList<String> list) {
		list.getItems().forEach(field -> addField(field));
		setNewItems(fields.getItems());
	}

	protected void removeSelected() {
		int[] indices = fieldsList.getSelectionIndices();
		// Names are read by index and removed from fieldsSorted before fields.remove(indices)
		// runs, because after that call the indices no longer point at the removed names.
		for (int i = 0; i < indices.length; i++) {
			fieldsSorted.remove(fields.get(indices[i]));
		}

		fields.remove(indices);
		// Clears the selection before the reload so no stale indices stay selected.
		fieldsList.setSelection(new int[] {});
		setNewItems(fields.getItems());
	}

	protected void toggleSort() {
		sortOrder++;
		// Wraps 2 back to 0, so presses go ascending, descending, restore, ascending again.
		if (sortOrder > 2) {
			sortOrder = 0;
		}

		if (sortOrder == 0) {
			fields.sortAsc();
		} else if (sortOrder == 1) {
			fields.sortDesc();
		} else if (sortOrder == 2) {
			// Restore state: fields is rebuilt from fieldsSorted, which also drops any manual
			// moves made since the names were added.
			fields.clear();
			fields.add(fieldsSorted.getItems());
		}

		setNewItems(fields.getItems());
	}

	@Override
	protected void checkSubclass() {
		// Allow subclassing
	}

	/**
	 * Empties the widget and both lists directly instead of going through setNewItems, then
	 * notifies the owner.
	 */
	public void removeAll() {
		fieldsList.removeAll();
		fields.clear();
		fieldsSorted.clear();
		fieldsUpdateCallback.run();
	}

	public void addAll() {
		if (sobject == null) {
			errorStatusConsumer.accept("Please select an object first and try again");
			return;
		}

		// Sorts a copy, so the object's own field list keeps its order; the names go in
		// alphabetically, ignoring case.
		java.util.List<SobjectField> sobjFields = new ArrayList<>(sobject.getFields());
		sobjFields.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
		sobjFields.forEach(field -> addField(field.getName()));
		setNewItems(fields.getItems());
	}

	/**
	 * Selecting the same object again, with the name compared ignoring case, keeps the chosen
	 * fields; any other object starts with an empty list.
	 */
	public void setSobject(SobjectDetails sobj) {
		if (sobject != null) {
			if (sobj.getName().equalsIgnoreCase(sobject.getName())) {
				return;
			}
		}

		this.sobject = sobj;
		fields.clear();
		fieldsSorted.clear();
		setNewItems(fields.getItems());
	}

	public java.util.List<String> getFields() {
		return fields.getItems();
	}

	/**
	 * Common tail of most changes: reload the widget from the given names, then notify the owner.
	 */
	private void setNewItems(java.util.List<String> items) {
		fieldsList.setItems(items.toArray(new String[items.size()]));
		fieldsUpdateCallback.run();
	}
}
