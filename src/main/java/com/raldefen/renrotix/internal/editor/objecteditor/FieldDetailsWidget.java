/*
 * Displays extra detail for whichever field was last passed to setField, inside a margin
 * composite. The constructor creates only an empty filling composite. Each setField call disposes
 * its children, rebuilds them through createControls and lays the composite out again.
 * createControls picks exactly one view, checked in this order: a prompt when there is no field,
 * then picklist values, references, calculated formula, rollup formula, and finally a
 * no-information message.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.DisplayLabel;
import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FieldDetailsWidget extends RfeMarginComposite {

	private Connection conn;
	private SobjectDetails sobj;
	private SobjectField field;
	private Composite comp;

	public FieldDetailsWidget(Composite parent, Connection conn, SobjectDetails sobj) {
		super(parent, SWT.NONE);
		this.conn = conn;
		this.sobj = sobj;
		
		this.comp = new RfeFillingComposite(this);
	}

	public void setField(SobjectField field) {
		this.field = field;
		// Old children must go first, otherwise each call would stack another view below the
		// previous one.
		Utils.disposeChildren(comp);
		createControls();
		comp.layout(true);
	}

	private void createControls() {
		// Guards against a rebuild after the holder composite has been disposed.
		if (Utils.isDisposed(comp)) return;

		if (field == null) {
			new DisplayText(comp, "Please select a field to see some of its information here");
		} else if (field.isTypePicklistBased()) {
			createFieldLabel("Picklist Values");
			new PicklistValuesWidget(comp, conn, sobj.getName(), field.getName());
		} else if (field.isTypeReference()) {
			createFieldLabel("References");
			new ObjectReferencesWidget(comp, conn, sobj.getName(), field.getName());
		} else if (Dtils.isNotBlank(field.getCalculatedFormula())) {
			createFieldLabel("Formula");
			CodeViewerWidget widget = new CodeViewerWidget(comp, false, true, true, CodeLanguage.java);
			widget.setText(CodeLanguage.java, field.getCalculatedFormula());
		} else if (Dtils.isNotBlank(field.getRollupFormula())) {
			createFieldLabel("Rollup");
			CodeViewerWidget widget = new CodeViewerWidget(comp, false, true, true, CodeLanguage.java);
			widget.setText(CodeLanguage.java, field.getRollupFormula());
		} else {
			// An empty suffix still adds the separating space, so the label reads, for example,
			// "Amount ".
			createFieldLabel("");
			new DisplayLabel(comp, "No additional information to show for selected field");
		}
	}

	/**
	 * Reads field.getUILabel(), so it is called only from the branches where field is non-null.
	 */
	private void createFieldLabel(String suffix) {
		Label label = new Label(comp, SWT.NONE);
		label.setText(field.getUILabel() + " " + suffix);
	}
}
