/*
 * A margin composite for one connection that builds only a toolbar in its constructor and adds no
 * other widgets.
 */
package com.raldefen.renrotix.internal.comparerecords;

import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.swt.widgets.Composite;

public class CompareRecords extends RfeMarginComposite {
	private Connection conn1;
	private RfeToolBar tb;
	
	public CompareRecords(Composite parent, Connection conn1) {
		super(parent);
		this.conn1 = conn1;
		// Runs after the connection is stored, so the toolbar is created once the composite has
		// its connection.
		createToolbar();
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);
	}
}
