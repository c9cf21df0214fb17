/*
 * Shows an object's metadata as tabs for record types, triggers, workflow rules, validation rules
 * and page layouts. The constructor only stores the connection and object name; the first init
 * call builds the tab folder and all five tab widgets, selects Record Types and lays out.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.swt.widgets.Composite;

public class ObjectMetadataWidget extends RfeFillingComposite implements Initable {

	private RfeTabFolder tabFolder;
	private String sobjName;
	private Connection conn;

	public ObjectMetadataWidget(Composite parent, Connection conn, String sobjName) {
		super(parent);
		
		this.conn = conn;
		this.sobjName = sobjName;
	}
	
	@Override
	public void init() {
		// tabFolder doubles as the built flag, so later init calls do nothing.
		if (tabFolder == null) {
			createContents();
		}
	}

	private void createContents() {
		tabFolder = new RfeTabFolder(this);
		tabFolder.addTab("Record Types", "icons2/stream_debugger.png", new RecordTypesWidget(tabFolder, conn, sobjName));
		tabFolder.addTab("Triggers", "icons2/startMemoryProfile.png", new ObjectTriggersWidget(tabFolder, conn, sobjName));
		tabFolder.addTab("Workflow Rules", "icons2/interTypes.png;icons2/interTypes_dark.png", new ObjectWorkflowRulesWidget(tabFolder, conn, sobjName));
		tabFolder.addTab("Validation Rules", "icons2/startMemoryProfile.png", new ValidationRulesWidget(tabFolder, conn, sobjName));
		tabFolder.addTab("Page Layouts", "icons2/startMemoryProfile.png", new PageLayoutsWidget(tabFolder, conn, sobjName));
		
		// Selection is by title, so this string must match the first addTab title.
		tabFolder.setSelection("Record Types");
		layout();
	}
}
