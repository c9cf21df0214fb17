/*
 * A composite that lets a user pick fields of one object. It has an optional connection combo and
 * object combo, a refresh button, a search box, selection buttons in multi mode, and a tree
 * viewer. One `FieldPickerWidgetContentProvider` serves as content provider, label provider and
 * holder of the checked fields, so checkbox events and buttons all route through it. In multi mode
 * the selection is what has been checked into the provider. In single mode it is the one
 * highlighted row. Construction builds the pickers, then the viewer, then pushes the combo's
 * initial connection, and this order is needed because the provider only exists once the viewer is
 * built.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeLabelProvider;
import com.raldefen.renrotix.internal.common.TextSearch;
import com.raldefen.renrotix.internal.common.widgets.RfeComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.widgets.ComboObjectPicker;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class FieldPickerWidget extends RfeComposite {
	private Connection conn;
	private SobjectDetails sobject;
	private List<String> selectedFieldNames;
	private TreeViewer viewer;
	private CheckboxTreeViewer cviewer;
	private RfeLabelProvider labelProvider;
	private FieldPickerWidgetContentProvider dataProvider;
	private FieldPickerOptions options;
	private ComboConns connPicker;
	private ComboObjectPicker objectPicker;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param conn
	 * @param options
	 */
	public FieldPickerWidget(Composite parent, Connection conn, FieldPickerOptions options) {
		super(parent, SWT.NONE);
		// Two columns, so the two combos can share a row, while the viewer block spans both.
		setLayout(new GridLayout(2, false));
		
		this.conn = conn;
		this.options = options;

		if(options.isShowConnectionPicker()) {
			createConnectionPicker(this);
		}
		
		if(options.isShowObjectPicker()) {
			createObjectPicker(this);
		}
		
		// `initWidget` must follow this call, because `selectConnection` uses the `dataProvider`
		// created here.
		createViewer(this);
		
		initWidget();
	}

	/**
	 * Does anything only when a connection combo is shown and it already has a connection. That
	 * connection is then pushed into the object combo and the provider.
	 */
	private void initWidget() {
		if(connPicker != null) {
			Connection conn = connPicker.getConnection();
			if(conn != null) {
				selectConnection(conn);
			}
		}
	}
	
	/**
	 * Callback from the connection combo. It replaces the `conn` used by `refreshFields`, but
	 * leaves the displayed object and tree input unchanged.
	 */
	private void selectConnection(Connection conn) {
		this.conn = conn;
		if(objectPicker != null) {
			objectPicker.setConnection(conn);
		}
		dataProvider.setConn(conn);
	}

	/**
	 * With no connection, the object combo starts with an empty object list.
	 */
	private void createObjectPicker(Composite parent) {
		// Object picker.
		objectPicker = new ComboObjectPicker(parent, 
				options.getObjectType(), 
				conn == null ? new ArrayList<>() : conn.getSobjects(false).getSobjects(), 
				null,
				obj -> selectObject(obj));
		objectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}

	private void selectObject(SobjectSummary obj) {
		// The lookup goes through the connection picker when present, else the conn field.
		Connection lookupConn = connPicker != null ? connPicker.getConnection() : conn;
		setSobject(lookupConn.getSobjectInProgress(obj.getName()));
	}

	private void createConnectionPicker(Composite parent) {
		connPicker = new ComboConns(parent, conn);
		connPicker.setConnectionChangeCallback(this::selectConnection);
	}

	/**
	 * The provider is updated before `setInput`, so it has the new object when the viewer asks it
	 * for elements. A null object shows an empty tree.
	 */
	public void setSobject(SobjectDetails sobject) {
		this.sobject = sobject;
		dataProvider.setSobject(sobject);
		
		// Refresh the UI
		if(sobject != null) {
			viewer.setInput(sobject.getFields());
		}
		else {
			viewer.setInput(new ArrayList<>());
		}
	}

	private void createViewer(Composite parent) {
		Composite comp = new RfeMarginComposite(parent);
		// Six columns fit the refresh button, the search box and the four multi-mode buttons. The
		// tree spans all six on its own row.
		comp.setLayout(new GridLayout(6, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		// Data provider
		dataProvider = new FieldPickerWidgetContentProvider(conn, options, this::handleSelectionChange);
		// The same object does both jobs, so the labels and the content come from one place.
		labelProvider = dataProvider;

		Button buttonRefresh = new Button(comp, SWT.NONE);
		buttonRefresh.setImage(UIResources.getImage("icons2/buildLoadChanges.png"));
		GridData gd_refresh = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_refresh.widthHint = 50;
		buttonRefresh.setLayoutData(gd_refresh);
		buttonRefresh.addSelectionListener(Utils.newSelectionListener(event -> {
			refreshFields();
		}));
		
		// Each search edit goes to the provider, which applies the filter text.
		TextSearch textSearch = new TextSearch(comp, dataProvider::filterFields);
		textSearch.setMessage("Search Fields");
		GridData gd_textSearch = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_textSearch.widthHint = 115;
		textSearch.setLayoutData(gd_textSearch);

		// Runs before `viewer` and `cviewer` exist. The button lambdas read those fields only when
		// clicked, by which point the viewer is built.
		createButtons(comp);

		// Viewer
		if(options == null) {
			options = new FieldPickerOptions();
		}
		
		// Without `SWT.MULTI` at most one row can be highlighted, which is what
		// `getSelectedFields` reads in this mode.
		if(!options.isMulti()) {
			// Multi-select not required
			viewer = new TreeViewer(comp, SWT.BORDER | SWT.V_SCROLL);
		}
		else {
			viewer = new CheckboxTreeViewer(comp, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
			// Kept only in multi mode, and null otherwise.
			cviewer = (CheckboxTreeViewer)viewer;
			cviewer.addCheckStateListener(event -> {
				// Reference rows cannot stay checked. The tick is reverted and the row is removed
				// from the provider's selection, while plain fields mirror their check state into
				// the provider.
				if(event.getElement() instanceof FieldPickerParentField || 
						event.getElement() instanceof FieldPickerChildField) {
					// Undo the operation
					((CheckboxTreeViewer)viewer).setChecked(event.getElement(), false);
					dataProvider.unselect((FieldPickerBase)event.getElement());
				}
				else {
					if(event.getChecked()) {
						dataProvider.select((FieldPickerField)event.getElement());
					}
					else {
						dataProvider.unselect((FieldPickerField)event.getElement());
					}
				}
			});
		}
		
		if(options.getDoubleClickHandler() != null) {
			// Registered only if a handler exists at this point. The getter is called again on
			// each double click.
			viewer.addDoubleClickListener(event -> options.getDoubleClickHandler().run());
		}
		
		Tree tree = viewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
		
		viewer.setContentProvider(dataProvider);
		viewer.setLabelProvider(labelProvider);
		
		// Handed over after the providers are set, so the provider can drive this viewer.
		dataProvider.setViewer(viewer);
	}

	private void refreshFields() {
		if(sobject != null) {
			// Reloads the current object by name through `conn`, passing `true` as the second
			// argument, and then refeeds the tree.
			sobject = conn.getSobjectInProgress(sobject.getName(), true);
			setSobject(sobject);
		}
	}

	private void createButtons(Composite comp) {
		if(options != null && options.isMulti()) {
			// Multi-select
			Button btnSelectAll = new Button(comp, SWT.NONE);
			btnSelectAll.setText("Select All");
			btnSelectAll.addSelectionListener(Utils.newSelectionAdapter(e -> {
				// The list is cleared before everything is added, and then the checkboxes are set
				// from the provider's list so that the tree matches it.
				dataProvider.unselectAll();
				dataProvider.selectAll();
				cviewer.setCheckedElements(dataProvider.getSelectedFields().toArray());
			}));
			
			Button btnUnselectAll = new Button(comp, SWT.NONE);
			btnUnselectAll.setText("Unselect All");
			btnUnselectAll.addSelectionListener(Utils.newSelectionAdapter(e -> {
				dataProvider.unselectAll();
				cviewer.setCheckedElements(dataProvider.getSelectedFields().toArray());
			}));
			
			Button btnCheckSelected = new Button(comp, SWT.NONE);
			btnCheckSelected.setText("Select");
			btnCheckSelected.addSelectionListener(Utils.newSelectionAdapter(e -> {
				selectHighlighted();
			}));
			
			Button btnUncheckSelected = new Button(comp, SWT.NONE);
			btnUncheckSelected.setText("Unselect");
			btnUncheckSelected.addSelectionListener(Utils.newSelectionAdapter(e -> {
				// Unchecks every highlighted row, whether a field or a reference, and removes it
				// from the provider.
				ITreeSelection selection = viewer.getStructuredSelection();
				
				for(Object obj : selection.toList()) {
					((CheckboxTreeViewer)viewer).setChecked(obj, false);
					dataProvider.unselect((FieldPickerBase)obj);
				}
			}));
		}
	}

	public void selectHighlighted() {
		// Reference nodes are skipped, and each remaining highlighted field is both checked in the
		// tree and added to the provider.
		viewer.getStructuredSelection().toList().stream()
			.filter(ele -> !(ele instanceof FieldPickerRefField))
			.forEach(obj -> {
				cviewer.setChecked(obj, true);
				dataProvider.select((FieldPickerField)obj);
			});
	}

	/**
	 * The list argument is not used, and the callback is run with no data.
	 */
	private void handleSelectionChange(List<FieldPickerField> flds) {
		if(options.getSelectChangeHandler() != null) {
			options.getSelectChangeHandler().run();
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public List<String> getSelectedFields() {
		if(!options.isMulti()) {
			// Single mode returns the full name of the highlighted row only when it is a plain
			// field. For example, "Name" under parent path "Account" gives ["Account.Name"]. A
			// reference row or no row gives an empty list.
			FieldPickerBase fld = (FieldPickerBase) viewer.getStructuredSelection().getFirstElement();
			if(fld instanceof FieldPickerField) {
				return Dtils.listOf(fld.getFullName());
			}
			else {
				return new ArrayList<>();
			}
		}
		
		// Multi mode returns the full names of the checked fields, in the order the provider holds
		// them.
		return dataProvider.getSelectedFields().stream()
				.map(fld -> fld.getFullName())
				.collect(Collectors.toList());
	}

	public SobjectDetails getSelectedObject() {
		return sobject;
	}

}
