/*
 * Shows a modal dialog around a MetadataComponentsWidget, with a title chosen from the mode and
 * the source or target connection. On OK it copies the widget's selection into selectedComponents
 * before the dialog closes. On cancel, getSelection returns the list the caller passed in,
 * unchanged. getSkinnyResources delegates straight to the widget.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MetadataComponentsDialog  extends RfeTitleAreaDialog {

	private SfdcConn connSource;
	private SfdcConn connTarget;
	private MetadataComponentsMode mode;
	private List<MetadataResource> selectedComponents;
	private MetadataComponentsWidget widget;

	public MetadataComponentsDialog(Shell parentShell, SfdcConn connSource, SfdcConn connTarget, List<MetadataResource> selectedComponents, MetadataComponentsMode mode) {
		super(parentShell, "ComponentsPickerDialog", true);
		this.connSource = connSource;
		this.connTarget = connTarget;
		this.mode = mode;
		this.selectedComponents = selectedComponents;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Each mode reads only the connections its text needs. Upsert uses both, retrieve and view
		// use source, and the delete modes use target, so those must be non-null for the matching
		// mode. For example, retrieve gives "Select Components to be Retrieved from " plus the
		// source's extended name.
		String title = null;

		if (mode == MetadataComponentsMode.upsert) {
			title = new StringBuilder("Select Components to be Deployed from ").append(connSource.getExtendedName()).append(" -> ")
					.append(connTarget.getExtendedName()).toString();
		} else if ( mode == MetadataComponentsMode.retrieve ) {
			title = new StringBuilder("Select Components to be Retrieved from ").append(connSource.getExtendedName()).toString();
		} else if ( mode == MetadataComponentsMode.pre_delete ) {
			title = new StringBuilder("Select Components to be Pre Deleted from ").append(connTarget.getExtendedName()).toString();
		} else if ( mode == MetadataComponentsMode.post_delete ) {
			title = new StringBuilder("Select Components to be Post Deleted from ").append(connTarget.getExtendedName()).toString();
		} else if ( mode == MetadataComponentsMode.packagexmlselect ) {
			title = "Select Components to Add to Package.xml";
		} else if ( mode == MetadataComponentsMode.view ) {
			title = new StringBuilder("View Components of ").append(connSource.getExtendedName()).toString();
		} else if ( mode == MetadataComponentsMode.compare ) {
			title = "Compare Components";
		} else {
			title = "Select Components";
		}
		setTitle(title);

		// Must run after setTitle is called and before the widget is added, since the widget is
		// placed inside the returned area.
		Composite area = (Composite) super.createDialogArea(parent);

		widget = new MetadataComponentsWidget(area, connSource, connTarget, selectedComponents, mode, null);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1200, 1000);
	}

	@Override
	protected void okPressed() {
		// Reads the selection before super.okPressed, which closes the dialog and disposes its
		// widgets.
		selectedComponents = widget.getSelectedComponents();
		super.okPressed();
	}


	public List<MetadataResource> getSelection() {
		return selectedComponents;
	}
	
	/**
	 * Only valid once createDialogArea has run; before that, widget is null.
	 */
	public List<MetadataResource> getSkinnyResources(){
		return widget.getSkinnyResources();
	}
}
