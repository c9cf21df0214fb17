/*
 * Dialog to create or edit one saved script through a name field, folder combo, connection picker
 * and code viewer. The constructor picks add mode for a null item and starts from a new
 * SavedScript. createDialogArea fills the widgets from that model. okPressed checks that the
 * script text is not blank and then writes the name, text, folder and connection names back into
 * the same SavedScript object before closing. Callers read the result through getSavedScript.
 */
package com.raldefen.renrotix.internal.savedscripts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.connection.ConnectionPickerText;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.DialogSizes;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SavedScriptDialog extends RfeTitleAreaDialog {
	private RfeText txtName;
    private SavedScript scriptItem;
    private boolean addMode = false;
	/**
	 * Used only when the script has no type of its own. setType must therefore be called before
	 * the dialog area is created to have any effect.
	 */
	private ScriptType type = ScriptType.apex;
	private CodeViewerWidget txtScript;
	private ConnectionPickerText txtConns;
	private Combo cboFolder;
	/**
	 * A null item forces add mode whatever flag is passed; a non-null item follows the flag.
	 */
	public SavedScriptDialog(Shell parentShell, SavedScript item, boolean addMode) {
		super(parentShell, "SavedScriptEditor", true);
		if (item == null) {
			this.addMode = true;
			scriptItem = new SavedScript();
		} else {
			this.addMode = addMode;
			this.scriptItem = item;
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(addMode ? "New Saved Script" : "Edit Saved Script - " + scriptItem.getName());
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Four columns: name and folder share a row as label/field pairs, while connections and
		// script span the three columns after their label.
		container.setLayout(new GridLayout(4, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new RfeLabel(container, "Name", "Short but memorable name to identify this script");
		txtName = new RfeText(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		new RfeLabel(container, "Folder", "Select the folder where this script needs to be added. If blank, then it will be part of default folder");
		cboFolder = new Combo(container, SWT.BORDER);
		cboFolder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		txtName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		new RfeLabel(container, "Connections", "If this script is applicable to only specific connections, select those connections.");
		// Stored connection names are resolved to live connections, and names with no matching
		// connection are dropped from the picker.
		txtConns = new ConnectionPickerText(container, Dtils.initList(scriptItem.getConnections()).stream()
				.map(connName -> ConnectionService.INSTANCE.getConnectionByName(connName))
				.filter(Objects::nonNull)
				.collect(Collectors.toList()));
		txtConns.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		txtName.setText(Dtils.emptyIfNull(scriptItem.getName()));

		new RfeLabel(container, "Script", "The script that should be executed when this Saved Script is run");

		txtScript = new CodeViewerWidget(container, true, false, true, null);
		txtScript.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		// Fills in a missing type before getCodeLanguage is called on it, and the stored type
		// stays set on the model.
		if (scriptItem.getType() == null) scriptItem.setType(type);
		txtScript.setText(scriptItem.getType().getCodeLanguage(), Dtils.emptyIfNull(scriptItem.getText()));
		if (!addMode) txtScript.setFocus();

		syncModelToUI();

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		if (!validate()) return;

		scriptItem.setName(txtName.getText()).setText(txtScript.getText());
		scriptItem.setFolder(cboFolder.getText());
		// Only connection names are stored on the script, and they are resolved again by name the
		// next time the dialog opens.
		scriptItem.setConnections(txtConns.getSelection().stream().map(conn -> conn.getName()).collect(Collectors.toList()));

		// SOQL scripts also record the sObject that ExecutionUtils derives from the query text.
		if (scriptItem.getType().isSoql()) scriptItem.setSobject(ExecutionUtils.getSobject(scriptItem.getText()));

		super.okPressed();
	}
	/**
	 * Only the script text is required; a blank name passes.
	 */
	public boolean validate() {
		if (StringUtils.isBlank(txtScript.getText())) {
			setErrorMessage("Please enter script");
			txtScript.setFocus();
			return false;
		}

		return true;
	}

	public SavedScript getSavedScript() {
		return scriptItem;
	}

	@Override
	protected Point getRfeInitialSize() {
		return DialogSizes.medium;
	}
	public ScriptType getType() {
		return type;
	}
	public SavedScriptDialog setType(ScriptType type) {
		this.type = type;
		return this;
	}
	/**
	 * Fills the folder combo with the service's flat folder names and selects the script's folder.
	 * A missing folder shows as empty text, which okPressed saves as the folder.
	 */
	private void syncModelToUI() {
		txtName.setText(scriptItem.getName());

		cboFolder.setItems(Utils.toArray(SavedScriptsService.INSTANCE.getFolderNamesFlat()));
		cboFolder.setText(Dtils.emptyIfNull(scriptItem.getFolder()));
	}
}
