/*
 * Builds a bordered, vertically scrolling panel that holds one SoqlDatagridFilterEntry per given
 * field, labelled with the field's UI label.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.model.Field;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DatatableFilterWidget extends RfeMarginComposite {
	public DatatableFilterWidget(Composite parent, List<Field> fields) {
		super(parent, SWT.BORDER);
		ScrolledComposite scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		Composite comp = new RfeFillingComposite(scrolledComposite);
		// Each filter entry is followed by an empty Label in the same composite.
		for (Field field : fields) {
			new SoqlDatagridFilterEntry(comp, field.getUILabel());
			new Label(comp, SWT.NONE);
		}
		scrolledComposite.setContent(comp);
		// The minimum size is taken after every entry exists, so the scroller knows the full
		// content height and scrolls when the panel is shorter.
		scrolledComposite.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
}
