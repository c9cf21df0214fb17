/*
 * Lets the user pick an object from the connection, choose its fields, filters, sorts and a
 * limit/offset, and watch the matching SOQL text get rebuilt in a preview after each change.
 * Picking an object goes through setNewSobject, which loads the object's details and passes them
 * to the field picker, predicate, sort and limit/offset builders in resetObjectDependencies. Each
 * of those builders calls updatePreview back, and updatePreview rebuilds the whole query from
 * their current state. The preview text is what Copy to Editor stores for getQuery, and what
 * Validate and Execute send to the connection once semicolons are stripped.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeGroup;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.ObjectFilterType;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.widgets.ComboObjectPicker;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SoqlBuilderDialog extends RfeTitleAreaDialog {

	/**
	 * Supplies the object list for the picker, each object's details, and the validate and execute
	 * calls.
	 */
	private Connection conn;
	/**
	 * Details of the chosen object; while this is null, updatePreview writes an empty preview.
	 */
	private SobjectDetails sobject;
	/**
	 * Set only in okPressed from the preview text, so it stays null unless the dialog is accepted.
	 */
	private String query;

	/**
	 * Passed to the CodeViewer constructor, so a change only takes effect when initPreviewText
	 * rebuilds the viewer.
	 */
	private boolean wrapPreview;

	private Group grpWhere;
	private Group grpFields;
	private Group grpGeneratedQuery;

	private ConnectionColorComposite connContainer;
	private Group grpLimitoffset;

	private LimitOffsetBuilder limitOffsetBuilder;

	private PredicateBuilder predicateBuilder;

	private String initialSobject;
	private CodeViewer queryPreview;
	private SashForm sashForm;
	private SashForm sashMain;

	private SortBuilder sortBuilder;
	private Consumer<String> errorConsumer;

	/**
	 * Random id made once per dialog and passed with every Execute Soql run.
	 */
	private String internalId = Utils.randomUuid();
	private boolean objectSelectionReadonly = false;

	/**
	 * Read once when the button bar is built, so a later change has no effect on an open dialog.
	 */
	private boolean executeQueryEnabled = true;

	public SoqlBuilderDialog(Shell parentShell, Connection conn,
			String initialSobject, boolean modeless) {
		// Falls back to ObjectFilterType.export as the filter for the object picker's list.
		this(parentShell, conn, initialSobject, modeless,
				ObjectFilterType.export);
	}

	public SoqlBuilderDialog(Shell parentShell, Connection conn,
			String initialSobject, boolean modeless,
			ObjectFilterType objectFilterType) {
		super(parentShell, "SoqlBuilderDialog", true);
		this.initialSobject = initialSobject;
		this.objectFilterType = objectFilterType;

		int style = SWT.NONE;
		// Both styles are resizable, maximizable and closable; the modeless one leaves out
		// APPLICATION_MODAL, so other windows stay usable while the builder is open.
		if (modeless) {
			style = SWT.MAX | SWT.CLOSE | SWT.RESIZE;
		} else {
			style = SWT.MAX | SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL;
		}

		setShellStyle(style);
		this.conn = conn;
		this.errorConsumer = error -> setErrorMessage(error);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		setTitle("SOQL Builder");

		Composite containerParent = (Composite) super.createDialogArea(parent);

		containerParent.setLayout(new GridLayout(1, false));

		// All content sits inside this composite, and resetObjectDependencies lays it out again
		// once the builders become visible.
		connContainer = new ConnectionColorComposite(containerParent, conn);

		Composite container = new Composite(connContainer, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		container.setLayout(Utils.newGridLayout(1, 0, 0));

		sashMain = new RfeSash(container, SWT.SMOOTH | SWT.VERTICAL);
		sashMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		sashForm = new RfeSash(sashMain, SWT.SMOOTH);

		Composite compObjFields = new RfeComposite(sashForm, SWT.NONE);
		compObjFields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		compObjFields.setLayout(new GridLayout(1, false));

		Group grpObject = new RfeGroup(compObjFields, SWT.NONE);
		grpObject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpObject.setText("Object");
		grpObject.setLayout(Utils.newGridLayout(1, 0, 0));

		// Lists the connection's objects filtered by objectFilterType, preselects initialSobject,
		// and reports every selection to setNewSobject.
		objectPicker = new ComboObjectPicker(grpObject,
				objectFilterType,
				conn.getSobjects(false).getSobjects(),
				initialSobject,
				this::setNewSobject);

		objectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new Label(grpObject, SWT.NONE);

		grpFields = new RfeGroup(compObjFields, SWT.NONE);
		grpFields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpFields.setText("Fields");
		grpFields.setLayout(Utils.newGridLayout(1, 0, 0));

		// Child fields are shown, and getSelectClause turns a selected child relationship field
		// into a nested subquery.
		fieldsPickerSimple = new FieldPickerWidget(grpFields, conn,
				new FieldPickerOptions()
						.setSelectChangeHandler(this::updatePreview)
						.setShowChildFields(true));

		fieldsPickerSimple.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Composite compWhereSortLimits = new Composite(sashForm, SWT.NONE);
		compWhereSortLimits.setLayout(new GridLayout(1, false));
		compWhereSortLimits.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));

		grpWhere = new RfeGroup(compWhereSortLimits, SWT.NONE);
		grpWhere.setText("Where");
		grpWhere.setLayout(Utils.newGridLayout(1, 0, 0));

		GridData gd_grpWhere = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		grpWhere.setLayoutData(gd_grpWhere);

		// Starts hidden below and only becomes visible when resetObjectDependencies has an object
		// to give it.
		predicateBuilder = new PredicateBuilder(grpWhere, conn, sobject,
				this::updatePreview);
		predicateBuilder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		predicateBuilder.setVisible(false);

		Group grpSort = new RfeGroup(compWhereSortLimits, SWT.NONE);
		grpSort.setText("Sorts");
		grpSort.setLayout(Utils.newGridLayout(1, 0, 0));
		GridData gpSortData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gpSortData.heightHint = 100;
		grpSort.setLayoutData(gpSortData);

		sortBuilder = new SortBuilder(grpSort, conn, sobject, this::updatePreview);
		sortBuilder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		grpLimitoffset = new RfeGroup(compWhereSortLimits, SWT.NONE);
		grpLimitoffset.setText("Limit/Offset");
		grpLimitoffset.setLayout(Utils.newGridLayout());
		GridData gd_grpLimitoffset = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
		gd_grpLimitoffset.heightHint = 26;
		grpLimitoffset.setLayoutData(gd_grpLimitoffset);

		limitOffsetBuilder = new LimitOffsetBuilder(grpLimitoffset, () -> updatePreview());

		sashForm.setWeights(new int[] { 492, 486 });
		limitOffsetBuilder.setVisible(false);

		grpGeneratedQuery = new RfeGroup(sashMain, SWT.NONE);
		grpGeneratedQuery.setText("Generated Soql");
		grpGeneratedQuery.setLayout(Utils.newGridLayout(6, 0, 0));

		// Builds the preview viewer and the wrap checkbox; it must run before anything calls
		// updatePreview, which writes into queryPreview.
		initPreviewText();

		sashMain.setWeights(new int[] { 423, 157 });

		// Fills the builders if an object is already chosen by this point; with none chosen it
		// changes nothing.
		resetObjectDependencies();

		return container;
	}

	/**
	 * Rebuilds the whole preview group, both at creation and on every wrap toggle, keeping the
	 * current query text by reading it from the old viewer before that viewer is disposed.
	 */
	private void initPreviewText() {
		String text = "";
		if (queryPreview != null) {
			text = queryPreview.getText();
		}
		// Removes the old viewer and checkbox; without this, each toggle would stack another pair
		// into the six-column grid.
		Utils.disposeChildren(grpGeneratedQuery);
		queryPreview = new CodeViewer(grpGeneratedQuery, false, wrapPreview, CodeLanguage.sfsql);
		GridData gd_txtPreview = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
		gd_txtPreview.heightHint = 80;
		queryPreview.setLayoutData(gd_txtPreview);
		queryPreview.setText(text);

		btnWrap = new Button(grpGeneratedQuery, SWT.CHECK);
		btnWrap.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				wrapPreview = btnWrap.getSelection();
				// Recreates the checkbox that fired this event along with the viewer, and its
				// selection is restored from wrapPreview.
				initPreviewText();
			}
		});
		btnWrap.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));
		btnWrap.setText("wrap");
		btnWrap.setSelection(wrapPreview);
		grpGeneratedQuery.layout();

	}

	/**
	 * Callback from the object picker. Clearing the selection when no object was loaded returns at
	 * once. Clearing a loaded object empties the preview, and a new selection loads its details
	 * through getSobjectInProgress.
	 */
	protected void setNewSobject(SobjectSummary selectedSobject) {
		this.selectedSobject = selectedSobject;
		setErrorMessage(null);

		if (selectedSobject == null && sobject == null) {
			return;
		}

		if (selectedSobject == null) {
			sobject = null;
			updatePreview();
		} else {
			sobject = conn.getSobjectInProgress(selectedSobject.getName());
		}

		resetObjectDependencies();
	}

	private void resetObjectDependencies() {
		// Does nothing while no object is chosen, so the builders stay as they were until the
		// first selection.
		if (sobject != null && (fieldsPickerAdv != null || fieldsPickerSimple != null)) {
			if (fieldsPickerAdv != null) {
				fieldsPickerAdv.setSobject(sobject);
				fieldsPickerAdv.setVisible(true);
			}

			if (fieldsPickerSimple != null) {
				fieldsPickerSimple.setSobject(sobject);
			}

			// Showing the predicate and limit/offset builders here, then laying out connContainer,
			// makes them appear only once an object exists.
			predicateBuilder.setSobject(sobject);
			predicateBuilder.setVisible(true);
			predicateBuilder.layout();
			sortBuilder.setSobject(sobject);
			sortBuilder.layout();
			limitOffsetBuilder.setVisible(true);
			connContainer.layout();
		}
	}

	/**
	 * Replaced by a new button on each initPreviewText call.
	 */
	private Button btnWrap;
	private ComboObjectPicker objectPicker;
	/**
	 * The last summary that the picker passed to setNewSobject, or null after a clear.
	 */
	private SobjectSummary selectedSobject;
	/**
	 * When this is not null, getSelectedFieldNames takes fields from it instead of the simple
	 * picker.
	 */
	private FieldsBuilder fieldsPickerAdv;
	private FieldPickerWidget fieldsPickerSimple;
	private ObjectFilterType objectFilterType;

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button is labelled Copy to Editor and goes through okPressed, which refuses an
		// empty preview.
		createButton(parent, IDialogConstants.OK_ID, "Copy to Editor", true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CLOSE_LABEL, false);

		// Uses id 999, as Execute Soql does; both buttons act through their own listeners instead
		// of their ids.
		Button buttonVerify = createButton(parent, 999,
				"Validate Soql", false);
		buttonVerify.addSelectionListener(Utils.newSelectionAdapter(e -> {
			validateQuery();
		}));

		if (executeQueryEnabled) {
			Button buttonExecute = createButton(parent, 999,
					"Execute Soql", false);
			buttonExecute.addSelectionListener(new RfeSelectionAdapter() {
				@Override
				public void rfeWidgetSelected(SelectionEvent e) {
					Utils.runInErrorGuard(() -> {
						// The preview is run with every semicolon removed, and any exception is
						// handled by runInErrorGuard.
						ExecutionUtils.executeSoql(null, conn,
								queryPreview.getText().replace(";", ""),
								new ScriptExecutionOptions(),
								internalId);
					});
				}
			});
		}

	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		// The dialog opens at 1100 by 800 pixels.
		return new Point(1100, 800);
	}

	/**
	 * Strips semicolons, processes the text with ScriptExecutor, then asks the connection to
	 * explain it inside a progress dialog. On success it posts an info message through execAsync;
	 * an exception thrown out of the progress run is shown as an error with its message trimmed.
	 */
	private void validateQuery() {
		try {
			String preQuery = queryPreview.getText().replaceAll(";", "");

			Utils.runInProgressDialog("Validating Soql...", IProgressMonitor.UNKNOWN, monitor -> {
				String query = ScriptExecutor.instance.processSoql(conn, preQuery, monitor);
				conn.explainSoql(query);

				Utils.execAsync(() -> setInfoMessage("Soql validated successfully"));
			});

		} catch (Exception e) {
			Utils.showError("Soql Error", StringUtils.trim(e.getMessage()));
		}
	}

	/**
	 * Rebuilds the query text from all builders and skips blank parts. For example, object Account
	 * with fields Id and Name and a limit of 10 gives "select\n    Id,\n    Name\nfrom
	 * Account\nlimit 10". With no object the preview is set to the empty string.
	 */
	private void updatePreview() {
		StringBuilder sb = new StringBuilder();

		if (sobject != null) {
			sb.append("select")
					.append(getSelectClause())
					.append("from ").append(sobject.getName());

			String whereClause = predicateBuilder.getPredicate();
			if (Dtils.isNotBlank(whereClause)) {
				sb.append("\nwhere ").append(whereClause);
			}

			String sortClause = sortBuilder.getClause();
			if (Dtils.isNotBlank(sortClause)) {
				sb.append("\n").append(sortClause);
			}

			if (Dtils.isNotBlank(limitOffsetBuilder.getLimit())) {
				sb.append("\n").append("limit ").append(limitOffsetBuilder.getLimit());
			}

			if (Dtils.isNotBlank(limitOffsetBuilder.getOffset())) {
				sb.append("\n").append("offset ").append(limitOffsetBuilder.getOffset());
			}

		}

		queryPreview.setText(sb.toString());
	}

	/**
	 * Returns " * " when no fields are selected. Otherwise it sorts the names case-insensitively
	 * and groups names whose part before the first dot is a child relationship into one subquery,
	 * placed where that relationship's first field falls. For example, Name, Contacts.Email and
	 * Contacts.Id, with Contacts as a child, give "(select Email, Id from Contacts)" and then
	 * Name, each on its own indented line.
	 */
	private String getSelectClause() {

		List<String> selectedFields = getSelectedFieldNames();

		if (selectedFields.isEmpty()) {
			return " * ";
		}

		selectedFields.sort(Dtils::compareStringsIgnoreCase);

		Map<String, List<String>> childFields = new HashMap<>();
		List<String> childProcessedFields = new ArrayList<>();

		for (String fld : selectedFields) {
			String prefix = StringUtils.substringBefore(fld, ".");

			// A name with no dot has itself as its prefix, so plain fields reach the else branch
			// when they are not child relationships; a name with a blank prefix is dropped.
			if (Dtils.isNotBlank(prefix)) {
				if (sobject.isChildField(prefix)) {
					// Records the relationship only on its first occurrence, so each subquery
					// appears once in the output.
					if (!childFields.containsKey(prefix)) {
						childProcessedFields.add(prefix);
					}
					List<String> cflds = Dtils.initList(childFields.get(prefix));
					cflds.add(StringUtils.substringAfter(fld, "."));
					childFields.put(prefix, cflds);
				} else {
					childProcessedFields.add(fld);
				}
			}
		}

		return new StringBuilder("\n    ").append(childProcessedFields.stream().map(fld -> {
			if (childFields.containsKey(fld)) {
				return new StringBuilder("(select\n        ")
						.append(childFields.get(fld).stream().collect(Collectors.joining(",\n        ")))
						.append("\n    from ")
						.append(fld)
						.append(")")
						.toString();

			} else {
				return fld;
			}
		}).collect(Collectors.joining(",\n    "))).append("\n").toString();
	}

	/**
	 * The advanced picker takes precedence whenever it exists.
	 */
	private List<String> getSelectedFieldNames() {
		if (fieldsPickerAdv != null) {
			return fieldsPickerAdv.getFields();
		} else {
			return fieldsPickerSimple.getSelectedFields();
		}
	}

	@Override
	protected void okPressed() {
		// A blank preview, which is what the dialog shows with no object chosen, keeps the dialog
		// open with an error.
		if (Dtils.isBlank(queryPreview.getText())) {
			setErrorMessage("Please build a query to proceed or cancel if you want to skip building");
			return;
		}

		query = queryPreview.getText();
		super.okPressed();
	}

	/**
	 * Null until the dialog is closed with Copy to Editor.
	 */
	public String getQuery() {
		return query;
	}

	public SoqlBuilderDialog setObjectSelectionReadonly(boolean canChangeObject) {
		this.objectSelectionReadonly = canChangeObject;
		return this;
	}

	/**
	 * Must be called before the dialog's button bar is created; returns this so calls can be
	 * chained.
	 */
	public SoqlBuilderDialog setExecuteQueryEnabled(boolean executeQueryEnabled) {
		this.executeQueryEnabled = executeQueryEnabled;
		return this;
	}

}
