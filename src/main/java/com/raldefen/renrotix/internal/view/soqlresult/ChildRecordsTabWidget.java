/*
 * Shows, in a closable tab, the records of one child relationship that belong to a set of parent
 * records. The constructor builds a toolbar-equipped SoqlDatagrid in child-records mode, and the
 * grid reports its row count back so the tab title can show it. setParentRecords collects the
 * parents' ids. Inside a connection job it then loads the child object's description and builds a
 * select over its fields, filtered on the relationship field. The query is handed to the grid
 * through syncExec.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;

public class ChildRecordsTabWidget extends CTabItem {

	private ChildField childField;
	private SoqlDatagrid soqlDatagrid;
	private Connection conn;

	public ChildRecordsTabWidget(RfeTabFolder parent, Connection conn, ChildField childField) {
		super(parent, SWT.CLOSE);

		this.conn = conn;
		this.childField = childField;
		this.setText("Child - " + childField.getRelationshipName());
		this.setToolTipText("Child - " + childField.getRelationshipName() + " (" + childField.getChildSObject() + ")");
		this.setImage(UIResources.getImage("icons2/subtypes.png;icons2/subtypes_dark.png"));

		RfeFillingComposite comp = new RfeFillingComposite(parent);
		this.soqlDatagrid = new SoqlDatagrid(comp,
				new SoqlDataGridOptions().setChildRecordsMode(true).setShowToolbar(true)
						.setRecordsCountConsumer(count -> handleRecordsCount(count)).setShowRunInMenu(false));
		setControl(comp);
	}

	private void handleRecordsCount(Integer count) {
		// A negative count drops the number from the title, and zero or more shows it, e.g.
		// relationship Contacts with 3 rows gives "Child - Contacts (3)".
		if (count >= 0) {
			this.setText("Child - " + childField.getRelationshipName() + " (" + count + ")");
		} else {
			this.setText("Child - " + childField.getRelationshipName());
		}

	}

	public void setParentRecords(List<SfdcRecord> parentRecords) {
		// With no parents there is nothing to filter on, so the grid is emptied and no query or
		// job is started.
		if (parentRecords.isEmpty()) {
			soqlDatagrid.clearRecords();
			return;
		}

		List<String> parentIds = Dtils.mapValues(parentRecords, r -> r.getId());
		conn.runInJob("Viewing Child Records", monitor -> {
			SobjectDetails childSobj = conn.getSobject(childField.getChildSObject(), monitor);
			// Fields flagged unimportant are left out, and the rest are sorted by name so the
			// column order stays stable between runs.
			List<String> soqlFields = childSobj.getFields().stream()
					.filter(fld -> !fld.isUnimportantField())
					.map(fld -> fld.getName()).sorted().collect(Collectors.toList());
			// All parent ids go into one in clause on the child's relationship field, so a single
			// query covers every selected parent.
			String soql = "select " + Dtils.toCsv(soqlFields) + " from " + childField.getChildSObject() + " where "
					+ childField.getField() + " in " + Dtils.joinAsInClause(parentIds);
			// The grid is an SWT widget, and the job body is not assumed to run on the UI thread,
			// so the new query is applied through syncExec.
			Utils.syncExec(() -> soqlDatagrid.setNewSoql(conn, soql));
		});
	}

	public ChildField getChildField() {
		return childField;
	}
}
