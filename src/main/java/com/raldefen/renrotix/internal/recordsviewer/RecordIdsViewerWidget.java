/*
 * Shows records grouped by object, one tab per object. A background job on the connection sorts
 * the object names and loads each object's details. For each object it then adds, on the UI
 * thread, a tab with a grid that runs a query selecting the chosen fields for that object's ids.
 * Tabs appear one by one as each object loads, and the first tab stays selected.
 */
package com.raldefen.renrotix.internal.recordsviewer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.editor.queryeditor.SobjectUtils;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class RecordIdsViewerWidget extends RfeFillingComposite {

	/**
	 * Decides which field list buildSoql selects for each object.
	 */
	private RecordPreviewFieldsType showFields;
	private Connection conn;

	public RecordIdsViewerWidget(Composite parent, Connection conn, MultiMap<String, String> sobjToIdsMap, RecordPreviewFieldsType showFields, boolean includeDeletedRecords) {
		super(parent);
		this.conn = conn;
		this.showFields = showFields;
		RfeTabFolder tab = new RfeTabFolder(this);
		conn.runInJob("Fetch Records", monitor -> {
			// Sorting the names fixes the tab order alphabetically, whatever order the map returns
			// its keys in.
			List<String> sobjNames = Dtils.listOf(sobjToIdsMap.keySet());
			Collections.sort(sobjNames);
			for (String sobjName: sobjNames) {
				SobjectDetails sobj = conn.getSobject(sobjName, monitor);
				Utils.syncExec(() -> {
					// The widget can be disposed while the job is still loading objects; the
					// remaining tabs are then skipped.
					if (tab.isDisposed()) {
						return;
					}
					SoqlDatagrid grid = new SoqlDatagrid(tab, null, true);
					tab.addTab(sobj.getUILabel(), ImageProvider.getImageId(sobj), grid);
					// Reselected after each new tab so that the first tab stays selected while
					// others are added.
					tab.setSelection(0);
					String soql = buildSoql(sobjName, sobjToIdsMap.get(sobjName));
					// The query text is passed twice, with the default batch size, and the
					// include-deleted choice goes into the execution options.
					grid.setNewInput(null, conn, soql, soql, SoqlQueryState.default_batchsize, 
							new ScriptExecutionOptions().setIncludeDeletedRecords(includeDeletedRecords));
				});
			}
		});
	}
	
	/**
	 * Example: object Account with ids [a1, a2] and fields Id, Name gives "select Id, Name from
	 * Account where id in " followed by the clause that joinAsInClause builds from the ids.
	 */
	private String buildSoql(String sobj, List<String> ids) {
		return "select " + Dtils.join(SobjectUtils.getFields(conn, sobj, showFields), ", ") + " from " + sobj + " where id in " + Dtils.joinAsInClause(ids);
	}
}
