/*
 * Builds a bare composite whose checkSubclass override lets SWT accept the subclass. It adds no
 * controls, and its syncUIToModel does nothing.
 */
package com.raldefen.renrotix.internal.reportsmgmt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ReportMgmtReportWidget extends Composite {

	public ReportMgmtReportWidget(Composite parent) {
		super(parent, SWT.NONE);
	}

	@Override
	protected void checkSubclass() {
	}

	public void syncUIToModel() {
	}
}
