/*
 * Builds a one-line header for an object editor: a menu button with the object's icon, a read-only
 * summary text and an empty filler label, in a three-column row. The summary reads the object's
 * getSummary() plus the connection name. refreshRecordCount reloads that summary after recounting
 * records in the background.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.MenuProvider;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ObjectSummaryWidget extends Composite {
	private SobjectDetails object;
	private RfeToolBar tb;
	private Connection conn;
	private Text txtSummary;
	private Refresher refresher = new Refresher();
	private Composite comp;

	public ObjectSummaryWidget(Composite parent, Connection conn, SobjectDetails object) {
		super(parent, SWT.NONE);

		this.conn = conn;
		this.object = object;

		// Zero margins and spacing on both layouts keep the header flush with its surroundings.
		GridLayout widgetLayout = new GridLayout(1, false);
		widgetLayout.verticalSpacing = 0;
		widgetLayout.marginWidth = 0;
		widgetLayout.marginHeight = 0;
		widgetLayout.horizontalSpacing = 0;
		setLayout(widgetLayout);

		comp = new Composite(this, SWT.NONE);
		GridLayout compLayout = new GridLayout(3, false);
		compLayout.verticalSpacing = 0;
		compLayout.marginWidth = 0;
		compLayout.marginHeight = 0;
		compLayout.horizontalSpacing = 0;
		comp.setLayout(compLayout);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		createToolBar(comp);
		createText(comp);
		// The empty label fills the third column of the three-column row.
		new Label(comp, SWT.NONE);
		setSummary();

	}

	private void createText(Composite comp) {
		txtSummary = new Text(comp, SWT.WRAP | SWT.READ_ONLY);
		txtSummary.setBackground(UIResources.getColorWidgetBg());
		txtSummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Double-clicking copies the whole summary text to the clipboard.
		txtSummary.addMouseListener(Utils.onMouseDoubleClick(() -> {
			Utils.copyToClipboard(txtSummary.getText());
		}));
	}

	public void refreshRecordCount(boolean accurate) {
		// The recount runs inside an executing widget over this composite. The accurate flag goes
		// straight to the connection, and the summary is rebuilt on the UI thread afterwards so it
		// shows the new count.
		refresher.runInExecutingWidget(this, "Refreshing Record Count...", monitor -> {
			conn.refreshRecordCounts(Dtils.listOf(object.getName()), accurate, monitor);
			Utils.syncExec(this::setSummary);
		});
	}

	private void setSummary() {
		// For a summary S and connection name C the text reads "S - C"; layout follows so the
		// wrapped text is resized.
		txtSummary.setText(object.getSummary() + " - " + conn.getName());

		comp.layout();
	}

	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);
		tb.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, false, false, 1, 1));
		// The menu callback fills the manager from inside a connection job, with this object as
		// both subject and single-item list.
		tb.addMenu(null, ImageProvider.getImageId(object), mgr -> {
			conn.runInJob("Adding Connections...", monitor -> {
				MenuProvider.addObjectMenuItems(mgr, object, Dtils.listOf(object), true);
			});
		});
	}

}
