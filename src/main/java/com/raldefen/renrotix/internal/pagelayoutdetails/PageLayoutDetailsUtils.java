/*
 * Adds a menu entry that opens the Salesforce layout editor for each selected row, building the
 * URL from the row's "object" and "pageLayoutId" values as createRecord sets them.
 */
package com.raldefen.renrotix.internal.pagelayoutdetails;

import com.raldefen.common.core.model.Record;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;

import java.util.List;

public class PageLayoutDetailsUtils {
	public static void addEditLayoutMenuItem(Connection conn, RfeMenuManager cmgr, List<Record> sels) {
		cmgr.add("Edit Page Layut", () -> {
			sels.forEach(r -> {
				// Rows whose object has no summary are skipped silently; for the others, the
				// editor URL takes the same enum-or-Id that Layout.TableEnumOrId is filtered on.
				SobjectSummary sum = conn.getSobjectSummary(r.getString("object"));
				if(sum != null) {
					String url = "/layouteditor/layoutEditor.apexp?type="+sum.getEnumOrId()+"&lid="+r.getString("pageLayoutId");
					conn.openSalesforcePath(url);
				}
			});
		});
	}
}
