/*
 * An SWT panel that edits one DataCopyObject: its where and limit clauses, an optional target
 * object, its parent objects and its field mapping. A StackLayout swaps between a "No Object
 * Selected!" message and the property group. setInput first writes the current control values back
 * into the previously shown object, then switches the visible page and loads the new object into
 * the controls. Buttons either open dialogs (predicate builder, parent picker, mapping editor) or
 * run connection calls through the Refresher with a progress monitor, posting results back with
 * Utils.syncExec. Where and limit edits reach the object only through syncUIToModel, while parent
 * objects and mapping are written as soon as their dialogs return OK.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConsts;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.NopMessageConsumer;
import com.raldefen.renrotix.internal.common.widgets.NoDataMessage;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.ObjectFilterType;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.widgets.ComboObjectPicker;
import com.raldefen.renrotix.internal.dataload.ui.mapping.MappingEditorDialog2;
import com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy.model.DataCopyUIContext;
import com.raldefen.renrotix.internal.querybuilder.PredicateBuilderDialog;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DataCopyObjectPropsWidget extends RfeMarginComposite {

	/**
	 * The object being edited; null while the message page is on top. Button handlers dereference
	 * it, so they rely on the property page being visible only when it is set.
	 */
	private DataCopyObject object;

	private Composite container;
	private StackLayout layout;

	private Group propsControl;
	private NoDataMessage messageControl;
	/**
	 * Created only when showTargetObjectSelection is true and null otherwise, which is why
	 * syncModelToUI and syncUIToModel check it before use.
	 */
	private ComboObjectPicker targetObjectPicker;
	private DataCopyUIContext context;

	private LongText txtWhereClause;
	private Refresher refresher = new Refresher();
	/**
	 * Never null after construction: a null argument is replaced by a NopMessageConsumer, so
	 * callers may pass null to ignore messages.
	 */
	private Consumer<Message> msgConsumer;
	private Text txtLimits;
	private Consumer<DataCopyObject> parentsChangedConsumer;

	private boolean showTargetObjectSelection;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param context
	 * @param msgConsumer
	 * @param parentsChangedConsumer
	 * @param showTargetObjectSelection
	 */
	public DataCopyObjectPropsWidget(Composite parent, DataCopyUIContext context, Consumer<Message> msgConsumer,
			Consumer<DataCopyObject> parentsChangedConsumer, boolean showTargetObjectSelection) {
		super(parent);
		this.context = context;
		this.parentsChangedConsumer = parentsChangedConsumer;
		this.showTargetObjectSelection = showTargetObjectSelection;
		this.msgConsumer = Dtils.firstNotNull(msgConsumer, new NopMessageConsumer());

		container = new Composite(this, SWT.BORDER);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		layout = new StackLayout();
		container.setLayout(layout);

		propsControl = createPropsControls(container);
		messageControl = createMessageControls(container);

		// The message page is shown first because no object exists until setInput is called.
		layout.topControl = messageControl;
	}

	private NoDataMessage createMessageControls(Composite parentComposite) {
		return new NoDataMessage(container, "No Object Selected!");
	}

	private Group createPropsControls(Composite container) {
		Group grpObjectProperties = new Group(container, SWT.NONE);
		grpObjectProperties.setText("Object Properties");
		grpObjectProperties.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpObjectProperties.setLayout(new GridLayout(1, false));

		Label lblSourceRecords = new Label(grpObjectProperties, SWT.NONE);
		lblSourceRecords.setText("Where (do not specify 'where' keyword)");

		txtWhereClause = new LongText(grpObjectProperties, true, false, false);

		GridData gd_txtWhereClause = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		gd_txtWhereClause.heightHint = 102;
		txtWhereClause.setLayoutData(gd_txtWhereClause);

		Composite compLimit = new Composite(grpObjectProperties, SWT.NONE);
		GridLayout gl_compLimit = new GridLayout(2, false);
		gl_compLimit.verticalSpacing = 0;
		gl_compLimit.marginWidth = 0;
		gl_compLimit.marginHeight = 0;
		gl_compLimit.horizontalSpacing = 0;
		compLimit.setLayout(gl_compLimit);
		compLimit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblLimitClause = new Label(compLimit, SWT.NONE);
		lblLimitClause.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLimitClause.setText("Limit");

		txtLimits = new Text(compLimit, SWT.BORDER);
		GridData gd_txtLimits = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtLimits.widthHint = 118;
		txtLimits.setLayoutData(gd_txtLimits);

		Composite compClauseButtons = new Composite(grpObjectProperties, SWT.NONE);
		compClauseButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout gl_compClauseButtons = new GridLayout(3, false);
		gl_compClauseButtons.verticalSpacing = 0;
		gl_compClauseButtons.marginWidth = 0;
		gl_compClauseButtons.marginHeight = 0;
		gl_compClauseButtons.horizontalSpacing = 0;
		compClauseButtons.setLayout(gl_compClauseButtons);

		Button btnBuildWhereClause = new Button(compClauseButtons, SWT.NONE);
		btnBuildWhereClause.setText("Build Where Clause");
		btnBuildWhereClause.addSelectionListener(Utils.newSelectionAdapter(e -> buildWhereClause()));

		Button btnValidate = new Button(compClauseButtons, SWT.NONE);
		btnValidate.setText("Validate");
		btnValidate.addSelectionListener(Utils.newSelectionAdapter(e -> validatePredicate()));

		Button btnViewRecordCount = new Button(compClauseButtons, SWT.NONE);
		btnViewRecordCount.setText("View Record Count");
		btnViewRecordCount.addSelectionListener(Utils.newSelectionAdapter(e -> viewRecordCount()));

		Label lblSpacer = new Label(grpObjectProperties, SWT.NONE);
		lblSpacer.setText(" ");

		Composite compMappings = new Composite(grpObjectProperties, SWT.NONE);
		GridLayout gl_compMappings = new GridLayout(2, false);
		gl_compMappings.verticalSpacing = 0;
		gl_compMappings.marginWidth = 0;
		gl_compMappings.marginHeight = 0;
		gl_compMappings.horizontalSpacing = 0;
		compMappings.setLayout(gl_compMappings);
		compMappings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// The picker row is added only when requested. The two empty labels after it fill a whole
		// row of the two-column grid as a blank spacer before the parent-objects row.
		if (showTargetObjectSelection) {
			Label lblTargetObject = new Label(compMappings, SWT.NONE);
			lblTargetObject.setText("Target Object");

			targetObjectPicker = new ComboObjectPicker(compMappings, ObjectFilterType.insert_update,
					context.getTargetAvailableObjects(), null, null);
			targetObjectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			new Label(compMappings, SWT.NONE);
			new Label(compMappings, SWT.NONE);
		}
		Label lblParentObjects = new Label(compMappings, SWT.NONE);
		lblParentObjects.setText("Parent Objects");

		Button btnEditParentObjects = new Button(compMappings, SWT.NONE);
		btnEditParentObjects.setText("Edit Parent Objects");
		btnEditParentObjects.addSelectionListener(Utils.newSelectionAdapter(e -> selectParentObjects()));

		new Label(compMappings, SWT.NONE);
		new Label(compMappings, SWT.NONE);

		Label lblFieldMapping = new Label(compMappings, SWT.NONE);
		lblFieldMapping.setText("Field Mapping");

		Button btnEditFieldMapping = new Button(compMappings, SWT.NONE);
		btnEditFieldMapping.setText("Edit Field Mapping");
		btnEditFieldMapping.addSelectionListener(Utils.newSelectionAdapter(e -> editMapping()));

		return grpObjectProperties;
	}

	private void selectParentObjects() {
		List<SobjectSummary> availableParents = getAvailableParents();
		// An empty list means no parent field of the source object points to a selectable object,
		// so the dialog is not opened at all.
		if (availableParents.isEmpty()) {
			msgConsumer.accept(Message.error("There are no selectable Parent references in object ["
					+ object.getSource_sobject() + "]"));
			return;
		}

		DataCopyParentObjectsPickerDialog dialog = new DataCopyParentObjectsPickerDialog(Utils.getMainShell(), context,
				object, availableParents);
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		// Only the selected object names are stored, and they replace the previous list entirely.
		// Cancelling the dialog returns early and leaves the earlier parents untouched.
		object.setParent_objects(
				dialog.getSelection().stream().map(obj -> obj.getName()).collect(Collectors.toList()));

		// callback to inform parts of UI about parent changes
		parentsChangedConsumer.accept(object);
	}

	private List<SobjectSummary> getAvailableParents() {
		// Candidates come from the source object's parent fields. Each referenced object's summary
		// is filtered by isObjectApplicable, equal summaries are collapsed by distinct() (several
		// fields can reference the same object), and the result is sorted by UI label.
		SobjectDetails sobj = context.getSourceConn().getSobjectInProgress(object.getSource_sobject());

		List<SobjectSummary> availableParents = sobj.getParentFields().stream()
				.map(fld -> context.getSourceConn().getSobjectSummary(fld.getObjectName()))
				.filter(sum -> isObjectApplicable(sum)).distinct()
				.sorted(TypeUtils.compare(v -> v.getUILabel())).collect(Collectors.toList());
		return availableParents;
	}

	/**
	 * Check whether parent object summary applies for this mapping object
	 * 
	 * @param parentSum
	 * @return true if the parent object can be selected
	 */
	private boolean isObjectApplicable(SobjectSummary parentSum) {
		// These are the same ignore-list and create/update rules DataCopyHandler uses for child
		// objects, plus an extra case-insensitive self-reference exclusion.
		if (Dtils.containsIgnoreCase(DataCopyConsts.IGNORED_PARENT_OBJECTS, parentSum.getName())) {
			return false;
		}
		// exclude self reference
		if (parentSum.getName().equalsIgnoreCase(object.getSource_sobject())) {
			return false;
		}
		if (!parentSum.isCreateable() || !parentSum.isUpdateable()) {
			return false;
		}
		return true;
	}

	/**
	 * Read Record Count from database and show
	 */
	private void viewRecordCount() {
		// The query is built on the UI thread from the current text fields before the task starts,
		// so unsaved where and limit edits are counted even though they are not yet on the object.
		String soql = createRecordCountSoql();

		refresher.runInExecutingWidget(this, "Getting Record Count of " + object.getSource_sobject() + "...",
				monitor -> {
					long recordsCount = context.getSourceConn().getRecordsCountFromSoql(soql, false, monitor);

					Utils.syncExec(() -> Utils.showInfo(object.getSource_sobject() + " Record Count",
							"Matched " + recordsCount + " records"));
				});

	}

	private String createRecordCountSoql() {
		// The clause text is appended verbatim. For example, source Account, where "Name like
		// 'A%'" and limit "50" give "select id from Account where Name like 'A%' limit 50"; blank
		// fields add nothing.
		String soql = "select id from " + object.getSource_sobject();
		if (Dtils.isNotBlank(txtWhereClause.getText())) {
			soql += " where " + txtWhereClause.getText();
		}
		if (Dtils.isNotBlank(txtLimits.getText())) {
			soql += " limit " + txtLimits.getText();
		}
		return soql;
	}

	/**
	 * Launch mapping editor to edit object mapping
	 */
	private void editMapping() {
		// The editor starts from the object's current mapping. Only an OK result replaces it.
		MappingEditorDialog2 dialog = new MappingEditorDialog2(Utils.getMainShell(), object.getMapping(),
				new MappingEditorCallbackDataCopy(context.getSourceConn(), context.getTargetConn(), object));
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		object.setMapping(dialog.getMapping());
	}

	/**
	 * Only the where text is checked, in the form "select id from <source> where <text>". The
	 * limit field is ignored here.
	 */
	private void validatePredicate() {
		String where = txtWhereClause.getText();
		if (Dtils.isBlank(where)) {
			msgConsumer.accept(Message.error("Please specify a where clause and try again!"));
			return;
		}
		// The success message is posted only if explainSoql returns without throwing.
		refresher.runInExecutingWidget(this, "Validating Soql...", monitor -> {
			context.getSourceConn()
					.explainSoql("select id from " + object.getSource_sobject() + " where " + where);
			Utils.syncExec(() -> msgConsumer.accept(Message.info("Where clause validated successfully")));
		});
	}

	private void buildWhereClause() {
		PredicateBuilderDialog dialog = new PredicateBuilderDialog(Utils.getMainShell(), context.getSourceConn(),
				object.getSource_sobject());
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		// Only the text control changes here; the object's where clause is updated on the next
		// syncUIToModel.
		txtWhereClause.setText(dialog.getPredicate());
	}

	private void syncModelToUI() {
		if (object == null) {
			return;
		}

		// The group title is updated so it names the source object now being edited.
		propsControl.setText("Object [" + object.getSource_sobject() + "] Properties");

		txtWhereClause.setText(object.getWhere_clause());

		// A target name is shown only if it is non-blank and the target connection recognises it
		// as a valid object. Otherwise the picker is cleared, so a name unknown to the target
		// shows as empty.
		if (targetObjectPicker != null)
			targetObjectPicker.setSobject(
					!Dtils.isBlank(object.getTarget_sobject())
							&& context.getTargetConn().isValidSobject(object.getTarget_sobject())
							? object.getTarget_sobject() : null);
		// A null limit is displayed as empty text, which syncUIToModel turns back into null.
		txtLimits.setText(object.getLimit_clause() == null ? "" : String.valueOf(object.getLimit_clause()));
	}

	/**
	 * Public so the owner can push pending edits into the object before using it. It does nothing
	 * when no object is set.
	 */
	public void syncUIToModel() {
		if (object == null) {
			return;
		}
		object.setWhere_clause(txtWhereClause.getText());
		if (targetObjectPicker != null)
			object.setTarget_sobject(targetObjectPicker.getSobjectName());
		// The text is parsed with 0 as the fallback, and 0 is stored as null, meaning no limit.
		// For example, "25" is stored as 25, while blank text or "0" is stored as null.
		int limitVal = Dtils.parseInt(txtLimits.getText(), 0);
		object.setLimit_clause(limitVal == 0 ? null : limitVal);
	}

	public void setInput(DataCopyObject obj) {
		// Edits must be flushed into the outgoing object before the field is reassigned; doing it
		// after would write them into the new object instead.
		syncUIToModel();

		this.object = obj;

		layout.topControl = obj == null ? messageControl : propsControl;
		// The container must be laid out again, or the StackLayout keeps showing the previous top
		// control.
		container.layout();

		// Loading runs last, after the page switch. When obj is null it does nothing, leaving the
		// hidden controls as they were.
		syncModelToUI();
	}
}
