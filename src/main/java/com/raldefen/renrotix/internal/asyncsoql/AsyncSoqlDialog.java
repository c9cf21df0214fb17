/*
 * Dialog for creating or editing an async SOQL entry: its name, connection (add mode only), query,
 * Insert or Upsert operation, target object, upsert external-id field, and field and value
 * mappings. The constructor takes the given entry, or a new one, and edits that object in place.
 * createDialogArea builds the widgets and then calls syncModelToUI. On OK, validate must pass
 * before syncUIToModel writes the widgets back into the entry. The conn field drives the object
 * list, the upsert field list, the query builder and query validation. The dialog is also the
 * AsyncSoqlMappingCallback for field mapping: input fields come from the parsed query and output
 * fields from the target object's metadata.
 */
package com.raldefen.renrotix.internal.asyncsoql;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoqlEntry;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.ObjectFilterType;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.widgets.ComboObjectPicker;
import com.raldefen.renrotix.internal.querybuilder.SoqlBuilderDialog;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SoqlStmt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AsyncSoqlDialog extends RfeTitleAreaDialog implements AsyncSoqlMappingCallback {
  
  private ComboObjectPicker objectPicker;
  private Button chkUpsert;
  private Button chkInsert;
  private KeyValueCombo upsertFieldPicker;
  private CodeViewerWidget txtSoql;
  private Refresher refresher = new Refresher();
  private ConnectionColorComposite container;
  private Button btnFieldMapping;
  private Button btnValueMapping;
  private Composite compSoqlButtons;
  private Composite compOperation;
  private Composite compMapping;
  private RfeFillingComposite executionComp;
  /**
   * Only the Save button sets this, and it does so just before okPressed. okPressed clears it when
   * validation fails, so a rejected Save can't turn a later Save and Execute into a save only.
   */
  private boolean saveOnly;
  /**
   * Created only in add mode. In edit mode it stays null, and every use of it is guarded by a null
   * check.
   */
  private ComboConns connPicker;
  /**
   * The entry being edited. syncUIToModel writes into this same object, so the caller's instance
   * changes when OK succeeds.
   */
  private AsyncSoqlEntry asoql;
  private DialogMode mode;
  /**
   * Resolved from the entry's connection name when that name isn't blank, and replaced by
   * handleConnChange. The object lists, upsert fields and query validation all read it.
   */
  private Connection conn;
  private String sobject;
  private RfeText txtName;
  
  public AsyncSoqlDialog(Shell parentShell, AsyncSoqlEntry asyncSoql, DialogMode mode) {
    super(parentShell, AsyncSoqlDialog.class.getSimpleName(), true);
    this.mode = mode;
    // Falls back to a fresh entry when asyncSoql is null, so later code can use asoql without null
    // checks.
    this.asoql = Dtils.firstNotNull(asyncSoql, new AsyncSoqlEntry());
    if(Dtils.isNotBlank(asoql.getConnName())) {
      this.conn = ConnectionService.INSTANCE.getConnectionByName(asoql.getConnName());
    }
    setHelpUrl("https://developer.salesforce.com/docs/atlas.en-us.bigobjects.meta/bigobjects/async_query_running_queries.htm");
  }

  protected Point getRfeInitialSize() {
    return new Point(600, 400);
  }
  
  protected Control createDialogArea(Composite parent) {
    // In edit mode the title shows the entry's connection name; in add mode it shows a generic
    // title.
    setTitle(mode.isAdd()?"New Async Soql":"Edit Async Soql - "+asoql.getConnName());
    setMessage("Enter Async Soql details and click Submit to send to Salesforce for execution.");
    
    Composite area = (Composite) super.createDialogArea(parent);
    container = new ConnectionColorComposite(area, conn);
    // Three columns: a label, the main control, and a third column that holds the query buttons.
    // Controls that span 2 take both remaining columns.
    container.setLayout(new GridLayout(3, false));
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    
    new RfeLabel(container, "Name", "Any descriptive name that describes this async soql");
    txtName = new RfeText(container);
    txtName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
   
    
    // The connection can only be chosen when adding, so an existing entry keeps its connection.
    if(mode.isAdd()) {
      new RfeLabel(container, "Connection", "The connection where this query should be created");
      connPicker = new ComboConns(container);
      connPicker.setConnection(conn);
      connPicker.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
      // A new connection recolours the container and replaces the target object choices through
      // handleConnChange.
      connPicker.setConnectionChangeCallback(conn->handleConnChange());
    }
    
    new RfeLabel(container, "Query", "The Soql query which must be executed");
    txtSoql = new CodeViewerWidget(container, true, false, true, CodeLanguage.sfsql, false);
    txtSoql.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    // A new entry with no query gives the viewer an empty string.
    txtSoql.setText(CodeLanguage.sfsql, Dtils.emptyIfNull(asoql.getQuery()));
    compSoqlButtons = new Composite(container, SWT.NONE);
    compSoqlButtons.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
    GridLayout gl_compSoqlButtons = new GridLayout(1, false);
    gl_compSoqlButtons.marginHeight = 0;
    gl_compSoqlButtons.marginWidth = 0;
    compSoqlButtons.setLayout(gl_compSoqlButtons);
    
    Button btnBuildSoql = new Button(compSoqlButtons, SWT.NONE);
    btnBuildSoql.setText("Build Soql");
    btnBuildSoql.addSelectionListener(Utils.newSelectionListener(e-> buildSoql()));
    
    Button btnValidateSoql = new Button(compSoqlButtons, SWT.NONE);
    btnValidateSoql.setText("Validate Soql");
    btnValidateSoql.addSelectionListener(Utils.newSelectionListener(e-> validateSoql()));
    
    new RfeLabel(container, "Operation", "The operation of Async Soql. Must be Insert or Upsert");
    compOperation = new Composite(container, SWT.NONE);
    compOperation.setLayout(new GridLayout(2, false));
    
    chkInsert = new Button(compOperation, SWT.RADIO);
    // Insert is preselected here, but syncModelToUI later sets both radios from the entry's
    // operation.
    chkInsert.setSelection(true);
    chkInsert.setText("Insert");
    chkUpsert = new Button(compOperation, SWT.RADIO);
    chkUpsert.setText("Upsert");
    chkUpsert.addSelectionListener(Utils.newSelectionListener(e->handleOperationChange()));
    chkInsert.addSelectionListener(Utils.newSelectionListener(e->handleOperationChange()));
    // An empty filler for the third column of the Operation row, so that the next label starts a
    // new row.
    new Label(container, SWT.NONE);
    new RfeLabel(container, "Target Object", "The object where aynsc soql results must be stored.");
    // The choices come from getApplicableSobjects, which is empty with no connection. Picking an
    // object calls handleSobjectChange.
    objectPicker = new ComboObjectPicker(container, ObjectFilterType.insert, getApplicableSobjects(), null, this::handleSobjectChange );
    objectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    
    
    new RfeLabel(container, "Target Upsert Field", "If operation is upsert, you need to pick an External Id field in Target Object to upsert by");
    // Starts with no items. handleSobjectChange fills it with the upsert fields of the target
    // object.
    upsertFieldPicker = new KeyValueCombo(container, new HashMap<String, String>(), null);
    upsertFieldPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    // Insert is still selected at this point, so this call changes nothing. The upsert items are
    // loaded once Upsert is selected.
    handleSobjectChange(objectPicker.getSobject());
    
    new RfeLabel(container, "Target Mapping", "Specify the field and value mapping to be used to execute the async soql");
    compMapping = new Composite(container, SWT.NONE);
    GridLayout gl_compMapping = new GridLayout(2, false);
    gl_compMapping.marginHeight = 0;
    gl_compMapping.marginWidth = 0;
    compMapping.setLayout(gl_compMapping);
    
    btnFieldMapping = new Button(compMapping, SWT.NONE);
    btnFieldMapping.setText("Field Mapping");
    btnFieldMapping.addSelectionListener(Utils.newSelectionListener(e->mapFields()));
    
    btnValueMapping = new Button(compMapping, SWT.NONE);
    btnValueMapping.setText("Value Mapping");
    btnValueMapping.addSelectionListener(Utils.newSelectionListener(e->mapValues()));
    
    // Filler for the third column of the mapping row.
    new Label(container, SWT.NONE);
    // With Insert still selected, this disables the upsert field picker before the entry's values
    // are loaded.
    handleOperationChange();
    // Hosts the progress display that validateSoql runs in.
    executionComp = new RfeFillingComposite(container);
    executionComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
    
    // Must run after every widget exists, because it writes into all of them.
    syncModelToUI();
    
    return area;
  }
  
  /**
   * Needs both a query and a target object. The mapping editor gets this dialog as its callback,
   * and the entry's field mapping is replaced only when the editor returns OK.
   */
  private void mapFields() {
    if(!ensureSoql()) {
      return;
    }
    
    if(!ensureTargetObject()) {
      return;
    }
    
    AsyncSoqlMappingEditorDialog dialog = new AsyncSoqlMappingEditorDialog(Utils.getMainShell(), "Field Mapping", asoql.getFieldMapping(),
        this);
    if(!Utils.isOk(dialog.open())) {
      return;
    }
    
    asoql.setFieldMapping(dialog.getMapping());
  }
  
  /**
   * Delegates to getOutputFields. The value-mapping callback in mapValues calls this method to
   * reach the dialog's target-object fields.
   */
  public List<Field> getOutputFields2(boolean force) {
    return getOutputFields(force);
  }
  
  /**
   * Works like mapFields, but its callback returns no input fields and takes output fields from
   * this dialog. The result replaces the value mapping.
   */
  private void mapValues() {
    if(!ensureSoql()) {
      return;
    }
    
    if(!ensureTargetObject()) {
      return;
    }
    
    AsyncSoqlMappingEditorDialog dialog = new AsyncSoqlMappingEditorDialog(Utils.getMainShell(), "Value Mapping", asoql.getValueMapping(),
        new AsyncSoqlMappingCallback () {

          @Override
          public List<Field> getInputFields(boolean force) {
            return new ArrayList<>();
          }

          @Override
          public List<Field> getOutputFields(boolean force) {
            return AsyncSoqlDialog.this.getOutputFields2(force);
          }
          
        }
    );
    if(!Utils.isOk(dialog.open())) {
      return;
    }
    
    asoql.setValueMapping(dialog.getMapping());
  }
  
  
  /**
   * Reports the error in the title area and moves focus to the object picker, so the user sees
   * what is missing.
   */
  private boolean ensureTargetObject() {
    if(objectPicker.getSobject() == null) {
      setErrorMessage("Please select Target Object before mapping fields");
      objectPicker.setFocus();
      return false;
    }
    return true;
  }
  
  
  /**
   * Needs a connection that has at least one big object; otherwise it reports the problem and
   * stops. The builder is limited to big objects, and its query replaces the editor text only on
   * OK.
   */
  private void buildSoql() {
    if(conn == null) {
      setErrorMessage("Please select a connection and try again");
      return;
    }
    boolean anyBigObjects = conn.getSobjects(false).getSobjects().stream().filter(s->s.isObjectTypeBigObject()).findAny().isPresent();
    if(!anyBigObjects) {
      Utils.showError("No Big Objects", new StringBuilder("Selected connection [").append(conn.getName())
          .append("] doesn't have any Big Objects.\n\nAsync Soqls can only query from Big Objects so create one or more Big Objects in the org and try again.").toString());
      return;
    }
    SoqlBuilderDialog dialog = new SoqlBuilderDialog(Utils.getMainShell(), conn, null, true, ObjectFilterType.big_objects);
    if(Utils.isOk(dialog.open())) {
      txtSoql.setText(dialog.getQuery());
    }
  }

  /**
   * With no connection yet, the object picker starts empty until handleConnChange fills it.
   */
  private List<SobjectSummary> getApplicableSobjects() {
    if(conn == null) {
      return new ArrayList<>();
    }
    return conn.getSobjects(false).getSobjects();
  }

  /**
   * The upsert field picker is enabled only for Upsert, and its items are reloaded for the current
   * object.
   */
  private void handleOperationChange() {
    upsertFieldPicker.setEnabled(isUpsert());
    handleSobjectChange(objectPicker.getSobject());
  }

  /**
   * Keeps conn, the container colour and the object choices pointing at the same connection.
   */
  private void handleConnChange() {
    this.conn = connPicker.getConnection();
    container.setConnection(conn);
    objectPicker.setAvailableSobjects(conn.getSobjects(false).getSobjects());
  }

  /**
   * Acts only when Upsert is selected and an object is picked. A custom metadata object offers
   * just DeveloperName. Any other object maps each of its upsert field names to itself, so fields
   * Id and Code__c become the items Id→Id and Code__c→Code__c. The text is then set to Id.
   */
  private void handleSobjectChange(SobjectSummary summ) {
    if(isUpsert() && summ != null) {
      SobjectDetails sobj = conn.getSobjectInProgress(summ.getName());
      Map<String, String> upsertFields = null;
      if(sobj.isCustomMetadataObject()) {
        upsertFields = Dtils.mapOf("DeveloperName", "DeveloperName");
      } else {
        upsertFields = sobj.getUpsertFields().stream().collect(Collectors.toMap(field->field.getName(), field->field.getName()));
      }
      upsertFieldPicker.setItems(upsertFields);
      upsertFieldPicker.setText("Id");
    }
  }

  private boolean isUpsert() {
    return chkUpsert.getSelection();
  }

  /**
   * Save and Execute is the default OK button. Save (id 999) sets saveOnly and goes through the
   * same okPressed, so both buttons validate and sync the same way, and the caller tells them
   * apart with isSaveOnly.
   */
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, "Save and Execute", true);
    
    Button btn = createButton(parent, 999, "Save", false);
    btn.addSelectionListener(Utils.newSelectionListener(e-> {
      saveOnly = true;
      okPressed();
    }));
    
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  /**
   * The check runs through refresher inside executionComp. Success and failure are both shown on
   * the UI thread through Utils.syncExec.
   */
  private void validateSoql() {
    if(!ensureSoql()) {
      return;
    }
    
    refresher.runInExecutingWidget(executionComp, "Validating Soql...", monitor -> {
      try {
        // Any exception from explainSoql counts as a failed validation and goes to the shared
        // exception handler.
        conn.explainSoql(txtSoql.getText());
        
        Utils.syncExec(()-> {
          Utils.showInfo("Validated Successfully", "Specified soql validated successfully!");
        });
      } catch(Exception e) {
        Utils.syncExec(()-> {
          Utils.handleException(e);
        });
      }
    });
  }

  /**
   * A blank or whitespace-only query fails, sets the error message and moves focus to the editor.
   */
  private boolean ensureSoql() {
    if(Dtils.isBlank(txtSoql.getText())) {
      setErrorMessage("Please enter Soql to be executed and try again");
      txtSoql.setFocus();
      return false;
    }
    
    return true;
  }

  /**
   * On failure the dialog stays open and the entry is left untouched. The model is written only
   * just before the dialog closes.
   */
  @Override
  protected void okPressed() {
    if(!validate()) {
      saveOnly = false;
      return;
    }
    
    syncUIToModel();
    super.okPressed();
  }
  

  private void syncModelToUI() {
    txtName.setText(asoql.getName());
    if(connPicker != null) {
      // If no connection with the entry's name is found, the picker keeps the connection set in
      // createDialogArea.
      Connection conn = ConnectionService.INSTANCE.getConnectionByName(asoql.getConnName());
      if(conn != null) {
        connPicker.setConnection(conn);
      }
    }
    
    // Only an operation equal to "insert", ignoring case, selects Insert. Any other value selects
    // Upsert.
    boolean isInsert = "insert".equalsIgnoreCase(asoql.getOperation());
    chkInsert.setSelection(isInsert);
    chkUpsert.setSelection(!isInsert);
    txtSoql.setText(CodeLanguage.sfsql, asoql.getQuery());
    objectPicker.setSobject(asoql.getTargetObject());
    handleOperationChange();
    if(!isInsert) {
      upsertFieldPicker.setText(asoql.getTargetExternalIdField());
    }
  }

  private void syncUIToModel() {
    asoql.setName(txtName.getText());
    if(connPicker != null) {
      // Only in add mode. In edit mode the entry keeps its original connection name.
      asoql.setConnName(connPicker.getConnection().getName());  
    }
    
    asoql.setOperation(chkInsert.getSelection()?"insert":"upsert");
    asoql.setQuery(txtSoql.getText());
    asoql.setSourceObject(sobject);
    asoql.setTargetObject(objectPicker.getSobjectName());
    // Insert clears the external-id field, so a stale upsert key isn't kept on the entry.
    if(chkUpsert.getSelection()) {
      asoql.setTargetExternalIdField(upsertFieldPicker.getText());
    } else {
      asoql.setTargetExternalIdField(null);
    }
    
    // Drops mapping rows where either side is blank: with rows (Name→Label__c) and (Email→blank),
    // only the first row is kept.
    asoql.setFieldMapping(asoql.getFieldMapping().stream().filter(e-> Dtils.isNotBlank(e.getInputField()) && Dtils.isNotBlank(e.getOutputField())).collect(Collectors.toList()));
    asoql.setValueMapping(asoql.getValueMapping().stream().filter(e-> Dtils.isNotBlank(e.getInputField()) && Dtils.isNotBlank(e.getOutputField())).collect(Collectors.toList()));
  }

  public AsyncSoqlEntry getAsyncSoql() {
    return asoql;
  }

  /**
   * Checks run in order, and the first failure stops the rest, so only one error message shows at
   * a time.
   */
  private boolean validate() {
    if(!ensureSoql()) {
      return false;
    }
    
    if(!ensureTargetObject()) {
      return false;
    }
    
    if(!ensureBigObject()) {
      return false;
    }
    
    return true;
  }

  private boolean ensureBigObject() {
    return true;
  }
  
  //AsyncSoqlMappingCallback
  @Override
  public  List<Field> getInputFields(boolean force) {
    String soql = txtSoql.getText();
    if(Dtils.isBlank(soql))
      return new ArrayList<>();
    
    SoqlStmt stmt = SfSqlUtils.parseSoql(soql);
    return stmt.getFields().stream().map(soqlField -> new Field().setName(soqlField.getSoqlResponseName())).collect(Collectors.toList());
  }

  /**
   * Returns the target object's fields that are the Id or are createable or updateable. A blank
   * target gives an empty list, and force is passed to the metadata lookup.
   */
  @Override
  public List<Field> getOutputFields(boolean force) {
    String targetObject = objectPicker.getSobjectName();
    if(Dtils.isBlank(targetObject))
      return new ArrayList<>();
    
    SobjectDetails sobject = conn.getSobjectInProgress(targetObject, force);
    return sobject.getFields(f->f.isId() || f.isCreateable() || f.isUpdateable()).stream().map(f->new Field(f.getName())).collect(Collectors.toList());
  }

  /**
   * True only when the dialog closed through the Save button, not through Save and Execute.
   */
  public boolean isSaveOnly() {
    return saveOnly;
  }
}
