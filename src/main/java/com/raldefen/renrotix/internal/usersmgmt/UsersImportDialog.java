/*
 * Collects the settings for importing users from a CSV file: insert or update, the file, the batch
 * size and a username suffix. On OK it passes them to the connection's users handler through
 * importUsers. It also writes CSV templates: two fixed field lists, or the essential list extended
 * with the creatable User fields described by the connection. The three-column grid is filled row
 * by row, and empty Labels act as spacers that keep each control in its column. The dialog closes
 * only when the import returns without an exception.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.RfeLink;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * User Import Dialog
 */
public class UsersImportDialog extends RfeTitleAreaDialog {
	/**
	 * These nine names are the same as the first nine entries of TEMPLATE_ESSENTIAL.
	 */
	private List<String> TEMPLATE_BASIC = Dtils.listOf("Id","FirstName","LastName","Email","Username","Alias","ProfileId","UserRoleId","ManagerId");  
	private List<String> TEMPLATE_ESSENTIAL = Dtils.listOf("Id","FirstName","LastName","Email","Username","Alias","ProfileId","UserRoleId","ManagerId","IsActive",
			"EmployeeNumber","CompanyName","Title","Division","Department","Phone","MobilePhone","Fax","Street","City","State","PostalCode","Country"
			);
	private PathPicker pathPicker;
	private Connection conn;
	private Text txtBatchSize;
	private Text txtSuffix;
	private Combo cboIdExistsAction;

	public UsersImportDialog(Shell parentShell, Connection conn) {
		super(parentShell, SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.RESIZE, UsersImportDialog.class.getSimpleName(), true);
		
		this.conn = conn;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Users Import");
		setMessage("Specify the CSV file containing user details who needs to be inserted or updated");
		
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Each setting takes two rows: label and description (spanning two cells or followed by a
		// spacer), then a spacer, the control and a trailing cell. The file row puts the template
		// toolbar in the trailing cell.
		container.setLayout(new GridLayout(3, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label lblImportOperation = new Label(container, SWT.NONE);
		lblImportOperation.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblImportOperation.setText("Import Operation");
		
		Label lblIndicatesWhatImport = new Label(container, SWT.NONE);
		lblIndicatesWhatImport.setText("Are you inserting or Updating users?");
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		// Offers "Insert" and "Update", keyed by "insert" and "update", with insert selected at
		// the start.
		cboIdExistsAction = new KeyValueCombo(container, Dtils.mapOf("insert", "Insert",
				"update", "Update"), "insert");
		new Label(container, SWT.NONE);
		
		Label lblFile = new Label(container, SWT.NONE);
		lblFile.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblFile.setText("Input File");
		
		// Links the "docs" anchor in the text below to the user import help page.
		RfeLink lblSpecifyTheCsv = new RfeLink(container, Dtils.mapOf("docs", Urls.INSTANCE.getUserImportHelpPage()));
		lblSpecifyTheCsv.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblSpecifyTheCsv.setText("Specify the CSV file containing users. You can download sample template with fields you looking to import.\nLearn more on how to import users at <a>docs</a>.");
		new Label(container, SWT.NONE);
		
		pathPicker = new PathPicker(container, null);
		pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		RfeToolBar templates = new RfeToolBar(container);
		templates.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		// Each menu item passes a type key to downloadTemplate; "all" falls through to its final
		// else branch.
		templates.addMenu("Download Template", null, null, mgr-> {
			mgr.add("With Basic Fields", () -> {
				downloadTemplate("basic");
			});
			mgr.add("With Essential Fields", () -> {
				downloadTemplate("essential");
			});
			mgr.add("With Most Fields", () -> {
				downloadTemplate("most");
			});
			mgr.add("With All Fields", () -> {
				downloadTemplate("all");
			});
		});
		
		
		Label lblBatchSize = new Label(container, SWT.NONE);
		lblBatchSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBatchSize.setText("Batch Size");
		
		Label lblIfYouWant = new Label(container, SWT.WRAP);
		lblIfYouWant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		lblIfYouWant.setText("If you want to use different batch size than default, specify batch size. Must be between 1 and 200 (inclusive)");
		new Label(container, SWT.NONE);
		
		txtBatchSize = new Text(container, SWT.BORDER);
		// Starts at 200, the same value okPressed falls back to.
		txtBatchSize.setText("200");
		GridData gd_txtBatchSize = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtBatchSize.widthHint = 108;
		txtBatchSize.setLayoutData(gd_txtBatchSize);
		new Label(container, SWT.NONE);
		
		Label lblUsernameSuffix = new Label(container, SWT.NONE);
		lblUsernameSuffix.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblUsernameSuffix.setText("Username Suffix");
		
		Label lblIfUsernameIs = new Label(container, SWT.WRAP);
		lblIfUsernameIs.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblIfUsernameIs.setText("This suffix will be added to email to create username (if not specified for a record). This will usually be your sandbox name and empty for Production.");
		new Label(container, SWT.NONE);
		
		txtSuffix = new Text(container, SWT.BORDER);
		GridData gd_txtSuffix = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtSuffix.widthHint = 116;
		txtSuffix.setLayoutData(gd_txtSuffix);
		new Label(container, SWT.NONE);
		
		return area;
	}
	
	private void downloadTemplate(String type) {
		// The suggested name joins the type with no separator, e.g. "basic" gives
		// "users-import-basicfields.csv"; a blank path means nothing is written.
		String file = Utils.openFileSaveDialog("users-import-"+type+"fields.csv", Dtils.listOf("csv"));
		if(Dtils.isBlank(file)) return;
		
		List<String> fields = new ArrayList<>();
		
		// For basic and essential, fields becomes the template list itself; the other branches add
		// to the fresh list, so the templates are never changed.
		if("basic".equalsIgnoreCase(type))
			fields = TEMPLATE_BASIC;
		else if("essential".equalsIgnoreCase(type))
			fields = TEMPLATE_ESSENTIAL;
		else if("most".equalsIgnoreCase(type)) {
			// "most": the essential fields, then the creatable User fields sorted by name, leaving
			// out boolean fields and names already in the essential list, ignoring case.
			SobjectDetails obj = conn.getSobjectInProgress("User");
			
			fields.addAll(TEMPLATE_ESSENTIAL);
			
			fields.addAll(obj.getCreatableFields().stream()
			.sorted(TypeUtils.compare(v -> v.getName()))
			.filter(f -> !f.isTypeBoolean() && !Dtils.containsIgnoreCase(TEMPLATE_ESSENTIAL, f.getName()) )
			.map(SobjectField::getName)
			.collect(Collectors.toList()));
		}
			
		else {
			// Any other type: the same as "most", but boolean fields are kept.
			SobjectDetails obj = conn.getSobjectInProgress("User");
			
			fields.addAll(TEMPLATE_ESSENTIAL);
			
			fields.addAll(obj.getCreatableFields().stream()
			.sorted(TypeUtils.compare(v -> v.getName()))
			.filter(f -> !Dtils.containsIgnoreCase(TEMPLATE_ESSENTIAL, f.getName()) )
			.map(SobjectField::getName)
			.collect(Collectors.toList()));
		}
		
		
		// The file holds only the field names, with no data rows, and is then opened with
		// Utils.openFileInternally.
		Dtils.writeFile(file, Dtils.toCsv(fields));
		Utils.openFileInternally(file);
	}
	
	@Override
	protected void okPressed() {
		// A failed check keeps the dialog open, with validate's message shown.
		if(!validate()) return;
		
		// Clears any earlier error before the import is tried.
		setErrorMessage(null);
		
		try {
			UserImportOptions options = new UserImportOptions();
			options.setSuffix(txtSuffix.getText().trim());
			options.setBatchSize(Dtils.parseInt(txtBatchSize.getText(), 200));
			options.setAction(cboIdExistsAction.getText());
			txtBatchSize.setText(options.getBatchSize()+"");
			
			conn.getUsersHandler().importUsers(new File(pathPicker.getPath()), options);
		} catch (Exception e) {
			// A BusinessException is shown in the title area, anything else goes to
			// Utils.handleException; either way the return keeps the dialog open.
			if(e instanceof BusinessException) setErrorMessage(e.getMessage());
			else Utils.handleException(e);
			
			return;
		}
		
		super.okPressed();
	}

	private boolean validate() {
		// The blank check comes first, so an empty path gets its own message instead of the
		// invalid-file one.
		if(Dtils.isBlank(pathPicker.getPath())) {
			setErrorMessage("Please specify file containing Users to be imported");
			
			return false;
		}
		
		if(!Dtils.isValidFile(pathPicker.getPath())) {
			setErrorMessage("Specified file doesn't exit or invalid!");
			
			return false;
		}
		
		return true;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the default buttons: OK is relabelled "Import Users" and made the default
		// button, and Cancel keeps its standard label.
		createButton(parent, OK, "Import Users", true);
	    createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 400);
	}
}
