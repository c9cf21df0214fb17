/*
 * Text editor for SQL that places a toolbar above the text area and adds an Execute entry to the
 * context menu. The toolbar holds a database combo, an Execute button and an options menu. Both
 * Execute paths and the options entry send SQL through ExecutionUtils.executeSql, tagged with this
 * editor's id.
 */
package com.raldefen.renrotix.ui.editor.sqleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.metadatadb.MetadataDbService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.stream.Collectors;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;

public class SqlEditor extends ExtensionBasedTextEditor {
	public static final String ID = "com.raldefen.renrotix.ui.editor.sqleditor.SqlEditor";

	/**
	 * Random id made once per editor instance and passed with every execution from this editor.
	 */
	private String editorId = Utils.randomUuid();
	private RfeToolBar tb;
	private ComboDbAccounts accounts;

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(Utils.newGridLayout(1, 0, 0));
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Composite comp = new RfeFillingComposite(parent);

		createToolbar(comp);

		Composite comEditor = new Composite(comp, SWT.NONE);
		comEditor.setLayout(new FillLayout());
		comEditor.setLayoutData(Utils.newGridDataFilling());

		// The inherited text viewer is built inside comEditor after the toolbar, so it fills the
		// space below it.
		super.createPartControl(comEditor);
	}

	private void createToolbar(Composite comp) {
		tb = new RfeToolBar(comp);
		accounts = new ComboDbAccounts(tb);
		tb.addControl(accounts, 200);

		tb.button("icons2/Execute.png;icons2/Execute_dark.png", "Execute",
			"Executes the selected sql statements. If nothing is selected, then executes the whole script.",
			this::execute);

		tb.separator();
		tb.addMenu("Options", "icons2/gearPlain.png", (mgr) -> {
			mgr.add("Recreate Metadata DB", () -> recreateSchema());
		});

		tb.addStatus();
	}

	private void recreateSchema() {
		if (!Utils.openQuestion("Recreate Metadata DB?", "Are you sure you want to recreate Metadata DB?"))
			return;

		MetadataDbService.instance.clearCache();

		// After the cache is cleared, one query counts the rows per table, e.g. select 'CONN'
		// Object, count(*) Count from CONN union all select 'OBJECT' Object, … for all six tables.
		String sql = Dtils.listOf("CONN", "OBJECT", "FIELD", "CHILDFIELD", "PICKLISTVALUE", "METADATA")
			.stream()
			.map(o -> "select '" + o + "' Object, count(*) Count from " + o)
			.collect(Collectors.joining(" union all "));

		ExecutionUtils.executeSql(sql, this.editorId);
	}

	private void execute() {
		// Selected text wins; with an empty or blank selection the whole script runs.
		String text = Dtils.firstNotBlank(getSelectedText(), getText());
		if (Dtils.isBlank(text)) {
			tb.setStatus("Please enter query to be executed");
			return;
		}

		ExecutionUtils.executeSql(text, this.editorId);
	}

	private String getSelectedText() {
		return getSourceViewer().getTextWidget().getSelectionText();
	}

	private String getText() {
		return getSourceViewer().getTextWidget().getText();
	}

	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		menu.add(Utils.newAction("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> execute()));
		// Adding Execute before the inherited entries puts it first in the menu.
		super.editorContextMenuAboutToShow(menu);
	}
}
