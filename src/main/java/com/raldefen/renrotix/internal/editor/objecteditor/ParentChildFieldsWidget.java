/*
 * Stacks a parent-fields widget above a child-fields widget for one object in a vertical sash.
 * init builds both and initializes them, and setTab moves focus to whichever one the editor tab
 * names.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.editor.objecteditor.ObjectEditorTab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/*
 * This Widget we used for Child and Parent Fields in metadata
 */
public class ParentChildFieldsWidget extends RfeMarginComposite implements Initable {
	private ParentFieldsWidget parentsWidget;
	private Connection conn;
	private String sobjName;
	private ChildFieldsWidget childWidget;

	public ParentChildFieldsWidget(Composite parent, Connection conn, String sobjName) {
		super(parent);
		this.conn = conn;
		this.sobjName = sobjName;
	}

	@Override
	public void init() {
		// Runs only once. setTab needs init to have run first, because both widgets are created
		// only here.
		if (this.parentsWidget == null) {
			RfeSash sash = new RfeSash(this, SWT.VERTICAL);
			parentsWidget = new ParentFieldsWidget(sash, conn, sobjName);
			parentsWidget.init();

			childWidget = new ChildFieldsWidget(sash, conn, sobjName);
			childWidget.init();

			// Equal weights give each widget half of the sash.
			sash.setSizes(1, 1);

			layout();
		}
	}

	public void setTab(ObjectEditorTab tab) {
		// Any tab other than child_fields focuses the parent-fields widget.
		if (tab == ObjectEditorTab.child_fields)
			childWidget.setFocus();
		else
			parentsWidget.setFocus();
	}
}
