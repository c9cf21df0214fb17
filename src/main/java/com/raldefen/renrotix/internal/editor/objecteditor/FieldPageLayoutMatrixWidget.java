/*
 * Composite that stores a connection and an object name, and whose constructor builds only an
 * empty toolbar. The connection and name are kept in fields but are not read anywhere in this
 * class.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.swt.widgets.Composite;

public class FieldPageLayoutMatrixWidget extends RfeFillingComposite {

	private String sobject;
	private Connection conn;
	
	public FieldPageLayoutMatrixWidget(Composite parent, Connection conn, String sobject) {
		super(parent);
		this.conn = conn;
		this.sobject = sobject;
		
		// Adds a toolbar with no items as the composite's only child.
		createToolbar(this);
	}

	private void createToolbar(Composite comp) {
		new RfeToolBar(comp);
	}

	@Override
	protected void checkSubclass() {
		//disable check for subclass
	}

}
