/*
 * Shows the editor for whichever report-management record is selected and rebuilds its children on
 * every change. setInput disposes all children first. It then shows a prompt for null, a folder
 * editor for a FolderRecord, or a report editor for any other record. syncUIToModel forwards to
 * whichever editor has not been disposed.
 */
package com.raldefen.renrotix.internal.reportsmgmt;

import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.model.query.FolderRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.widgets.Composite;

public class ReportMgmtDetailsWidget extends RfeMarginComposite {

	private ReportMgmtFolderWidget folderWidget;
	private ReportMgmtReportWidget reportWidget;

	/**
	 * Keeps the most recent record passed to setInput, including null.
	 */
	private SfdcRecord rec;

	public ReportMgmtDetailsWidget(Composite parent) {
		super(parent);
		createMessageWidget();
	}

	private void createMessageWidget() {
		Utils.disposeChildren(this);
		DisplayText displayText = new DisplayText(this, "Select a entry to edit its details");
		displayText.setLayoutData(Utils.newGridDataFilling());
	}

	public void setInput(SfdcRecord rec) {
		this.rec = rec;
		// Children are disposed before the null check, so even a null input clears the previous
		// editor before the prompt is rebuilt.
		Utils.disposeChildren(this);
		if (rec == null) {
			createMessageWidget();
			return;
		}

		if (rec instanceof FolderRecord)
			folderWidget = new ReportMgmtFolderWidget(this, (FolderRecord) rec);
		else
			reportWidget = new ReportMgmtReportWidget(this);
	}

	public void syncUIToModel() {
		// The folderWidget and reportWidget fields keep stale references after a switch. Those old
		// editors are disposed by disposeChildren, so the disposed state, rather than the field
		// value, marks which editor is current.
		if (!Utils.isDisposed(folderWidget))
			folderWidget.syncUIToModel();
		if (!Utils.isDisposed(reportWidget))
			reportWidget.syncUIToModel();
	}
}
