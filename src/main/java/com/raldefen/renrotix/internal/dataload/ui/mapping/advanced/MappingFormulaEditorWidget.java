/*
 * Wraps a LongText in a margin-free single-column composite so a formula can be shown and edited,
 * with setText and getText passing the value through Dtils.emptyIfNull and Dtils.nullIfEmpty.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.advanced;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class MappingFormulaEditorWidget extends Composite {
	private LongText txtFormula;

	public MappingFormulaEditorWidget(Composite parent, int style) {
		super(parent, style);
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		
		txtFormula = new LongText(this);
		// Fills both ways and grabs spare room, so the text area grows with whatever size the
		// parent layout gives this widget.
		txtFormula.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void setText(String formula) {
		txtFormula.setText(Dtils.emptyIfNull(formula));
	}

	public String getText() {
		return Dtils.nullIfEmpty(txtFormula.getText());
	}

}
