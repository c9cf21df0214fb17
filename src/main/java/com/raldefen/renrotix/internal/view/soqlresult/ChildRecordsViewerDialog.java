/*
 * Wraps a ChildRecordsViewerWidget in a title-area dialog that has a single Close button. The
 * widget is created in createDialogArea from the parent query state and the requested child field
 * names. setParentRecords must therefore come after the dialog area exists; it forwards the
 * records to the widget and retitles the dialog. isDisposed lets the owner tell whether the
 * dialog's contents have been torn down.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ChildRecordsViewerDialog extends RfeTitleAreaDialog {

	private Composite container;
	private List<String> childFields;

	private SoqlQueryState parentQueryState;
	private ChildRecordsViewerWidget childWidget;

	public ChildRecordsViewerDialog(Shell parentShell, SoqlQueryState parentQueryState, List<String> childFields) {
		super(parentShell, 1136, "ChildRecordsViewerDialog", true);
		this.parentQueryState = parentQueryState;
		this.childFields = childFields;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		childWidget = new ChildRecordsViewerWidget(container, parentQueryState.getConnection(), parentQueryState,
				childFields);

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only the OK button is created, relabelled Close, so pressing it ends the dialog with the
		// OK id.
		Button button = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		button.setText("Close");
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(900, 500);
	}

	public void setParentRecords(List<SfdcRecord> parentRecords) {
		childWidget.setParentRecords(parentRecords);

		// One parent gives a title with object name, id and, when present, the record name, e.g.
		// "Child Records of Account - <id> - Acme". Any other count, including zero, shows only
		// the number of parents.
		if (parentRecords.size() == 1) {
			SfdcRecord parentRecord = parentRecords.get(0);
			String parentName = parentRecord.getName();
			this.setTitle("Child Records of " + parentQueryState.getSobject().getName() + " - " + parentRecord.getId()
					+ (parentName == null ? "" : (" - " + parentName)));
		} else {
			this.setTitle("Child Records of Selected " + parentRecords.size() + " Parent Records");
		}
	}

	/**
	 * Checks the content container rather than the shell, so this turns true once the dialog area
	 * is gone.
	 */
	public boolean isDisposed() {
		return Utils.isDisposed(container);
	}
}
