/*
 * Provides a SQL text editor with a toolbar. Execute runs the selected text through
 * ExecutionUtils, or the whole script when nothing is selected. An options menu entry clears the
 * metadata DB cache and then queries the row counts of its tables. Every execution passes the same
 * per-instance id.
 */
package com.raldefen.renrotix.ui.editor.csvdbeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.metadatadb.MetadataDbService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;

public class CsvDbEditor extends ExtensionBasedTextEditor {

	public static final String ID = "com.raldefen.renrotix.ui.editor.csvdbeditor.CsvDbEditor";

	/**
	 * Generated once per editor instance and passed with every executeSql call, which ties those
	 * runs to this editor.
	 */
	private String editorId = Utils.randomUuid();

	private RfeToolBar tool;

	
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(Utils.newGridLayout(1, 0, 0));
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		
		Composite comp = new RfeFillingComposite(parent);
		
		createToolbar(comp);
		
		// Created after the toolbar, so the single-column grid places it below the toolbar. Its
		// FillLayout makes the superclass's text widget fill this composite.
		Composite comEditor = new Composite(comp, SWT.NONE);
		comEditor.setLayout(new FillLayout());
		comEditor.setLayoutData(Utils.newGridDataFilling());
		super.createPartControl(comEditor);
	}

	private void createToolbar(Composite comp) {
		tool = new RfeToolBar(comp);
		
		tool.button("icons2/Execute.png;icons2/Execute_dark.png", "Execute",
				"Executes the selected sql statements. If nothing is selected, then executes the whole script.",
				this::execute);
		tool.separator();
		
		tool.addMenu("Options", "icons2/gearPlain.png", mgr -> {
			mgr.add("Recreate Metadata DB", ()-> recreateSchema());
		});
		tool.addStatus();
	}

	private void recreateSchema() {
		// If the user declines the confirmation, nothing is cleared or queried.
		if (!Utils.openQuestion("Recreate Metadata DB?","Are you sure you want to recreate Metadata DB?")) {
			return;
		}
		MetadataDbService.instance.clearCache();
		// Builds one query of six counts joined by union all, e.g. "select 'CONN' Object, count(*)
		// Count from CONN union all select 'OBJECT' Object, count(*) Count from OBJECT ...", which
		// returns one row per table.
		String sql = Dtils.listOf(
				"CONN"
				,"OBJECT"
				,"FIELD"
				,"CHILDFIELD"
				,"PICKLISTVALUE"
				,"METADATA"
			)
			.stream().map(o -> "select '" + o + "' Object, count(*) Count from " + o )
			.collect(Collectors.joining(" union all "));
		ExecutionUtils.executeSql(sql, editorId);
	}
	
	private void execute() {
		// An empty selection falls back to the whole editor text. If both are blank, only a status
		// message is shown.
		String text = Dtils.firstNotBlank(getSelectedText(), getText());
		if (Dtils.isBlank(text)) {
			tool.setStatus("Please enter query to be executed");
			return;
		}

		ExecutionUtils.executeSql(text, editorId);
	}

	private String getSelectedText() {
		return getSourceViewer().getTextWidget().getSelectionText();
	}
	private String getText() {
		return getSourceViewer().getTextWidget().getText();
	}
}
