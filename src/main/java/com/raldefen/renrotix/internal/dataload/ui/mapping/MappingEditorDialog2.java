/*
 * Modal dialog that edits a mapping passed in directly, with field lists and output details coming
 * from a MappingEditorCallback instead of a step. It builds a MappingEditorWidget2 over a deep
 * copy of the mapping and passes the dialog itself to the widget. OK closes only when the widget
 * validates. Callers read the result with getMapping, and the mapping they passed in stays
 * unchanged.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.DialogSizes;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MappingEditorDialog2 extends RfeTitleAreaDialog {
	
	private DataloadMapping mapping;
	private MappingEditorWidget2 mappingEditorWidget;
	private MappingEditorCallback callback;

	public MappingEditorDialog2(Shell parentShell, DataloadMapping mapping, MappingEditorCallback callback) {
		super(parentShell, MappingEditorDialog.class.getSimpleName(), true);
		
		this.mapping = mapping;
		this.callback = callback;
		setHelpAvailable(true);
		// A null mapping starts an empty one. Otherwise a deep clone is edited, so cancelling
		// leaves the caller's object untouched.
		this.mapping = mapping == null ? new DataloadMapping() : JsonMapper.INSTANCE.deepClone(mapping);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The widget gets the callback to fill its field choices, and a reference to this dialog.
		mappingEditorWidget = new MappingEditorWidget2(container, mapping, callback, this);
		mappingEditorWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		setTitle("Edit Field Mapping");
		setHelpUrl(Urls.INSTANCE.getMappingEditorHelp());
		
		return area;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return DialogSizes.xlarge;
	}
	
	public DataloadMapping getMapping() {
		return this.mapping;
	}
	
	@Override
	protected void okPressed() {
		// Invalid mappings keep the dialog open.
		if(!mappingEditorWidget.validate(true)) return;
		super.okPressed();
	}

}
