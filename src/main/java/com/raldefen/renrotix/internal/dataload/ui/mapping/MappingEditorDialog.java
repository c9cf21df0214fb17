/*
 * Modal dialog that edits a step's field mapping on a deep copy. The constructor clones the step's
 * mapping, or a new empty one when the step has none. createDialogArea builds a
 * MappingEditorWidget over that copy and routes its errors to the title area. OK closes the dialog
 * only when the widget validates. Callers then read the edited copy with getMapping, because the
 * step itself is not changed here.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadStep;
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

public class MappingEditorDialog extends RfeTitleAreaDialog {
	
	private DataloadMapping mapping;
	private DataloadStep step;
	private MappingEditorWidget mappingEditorWidget;

	public MappingEditorDialog(Shell parentShell, DataloadStep step) {
		super(parentShell, MappingEditorDialog.class.getSimpleName(), true);
		setHelpAvailable(true);
		
		this.step = step;
		// Cloning keeps the step's own mapping unchanged if the dialog is cancelled.
		this.mapping = JsonMapper.INSTANCE.deepClone(
				Dtils.firstNotNull(step.getMapping(), new DataloadMapping()));
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The widget's error messages appear in the dialog's title area through setErrorMessage.
		mappingEditorWidget = new MappingEditorWidget(container, step, mapping,err -> setErrorMessage(err));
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
		// A failed validation returns early and keeps the dialog open with the edits intact.
		if(!mappingEditorWidget.validate(true)) return;
		super.okPressed();
	}

}
