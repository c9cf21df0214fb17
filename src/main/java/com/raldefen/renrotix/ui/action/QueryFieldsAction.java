/*
 * Action that builds a SOQL query for one object from the given field group and inserts it into an
 * editor for that object's connection. QueryBuilder is asked for every field, with the all filter,
 * and a trailing semicolon is appended before insertion.
 */
package com.raldefen.renrotix.ui.action;

import com.raldefen.renrotix.internal.connection.model.SobjectBase;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.editor.queryeditor.QueryBuilder;
import com.raldefen.renrotix.internal.fieldgroup.model.FieldGroup;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.ui.preferences.model.FieldsFilterType;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.Action;

public class QueryFieldsAction extends Action {
	private SobjectBase object = null;

	private FieldGroup fg;

	public QueryFieldsAction(String label, final SobjectBase object, FieldGroup fg) {
		super(label);
		this.object = object;
		this.fg = fg;
	}

	public void run() {
		String query = new QueryBuilder().buildQuery(object.getConnection(), object.getName(), fg, null,
				FieldsFilterType.all, true);
		// StringUtils.isEmpty is true for both null and an empty string, so either result stops
		// here and no blank script is inserted.
		if (StringUtils.isEmpty(query)) {
			return;
		}

		ExecutionUtils.insertScriptIntoEditor(object.getConnection(), ScriptType.soql, query + ";");
	}
}
