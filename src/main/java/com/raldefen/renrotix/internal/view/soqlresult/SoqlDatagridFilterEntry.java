/*
 * Composite for one filter entry on a two-column grid: a label with an empty filler beside it,
 * then a value text field that stretches horizontally next to a small toolbar with one button.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SoqlDatagridFilterEntry extends RfeFillingComposite {
	private Text txtValues;

	public SoqlDatagridFilterEntry(Composite parent, String label) {
		super(parent, SWT.NONE, 2);

		Label lblField = new Label(this, SWT.NONE);
		lblField.setText(label);
		// The empty label fills the second column so the text field starts on the next row.
		new Label(this, SWT.NONE);

		txtValues = new Text(this, SWT.BORDER);
		txtValues.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		RfeToolBar tb = new RfeToolBar(this, false);
		tb.button("impc_obj.gif", "Add/Edit values", () -> {
		});
	}

}
