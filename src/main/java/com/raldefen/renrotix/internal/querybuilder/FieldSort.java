/*
 * One row of a sort editor: a field picker limited to sortable fields, Asc/Desc radio buttons, and
 * remove and add tool items. The direction buttons call updateCallback. The tool items pass this
 * row's id to removeCallback or newCallback, so the owner knows which row to drop or insert after.
 * isValid reports whether a field is picked, and getClause renders it as a text fragment such as
 * "Name desc".
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class FieldSort extends Composite {
	private PickableField pickableField;
	private Button btnAsc;
	private Connection conn;
	private SobjectDetails sobject;
	private Runnable updateCallback;
	/**
	 * Identifies this row to the remove and add callbacks.
	 */
	private String id;

	public FieldSort(Composite parent, Connection conn, SobjectDetails sobject, String id, Runnable updateCallback, Consumer<String> newCallback,
			Consumer<String> removeCallback) {
		super(parent, SWT.NONE);
		this.id = id;
		this.conn = conn;
		this.sobject = sobject;
		this.updateCallback = updateCallback;

		// Four columns hold the picker, the two radio buttons and the toolbar.
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// The picker is passed updateCallback as well, so it can report its own changes to the
		// owner.
		pickableField = new PickableField(this, conn, sobject, SobjectField::isSortable, updateCallback);
		pickableField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// Both radio buttons share this parent, so SWT makes them mutually exclusive. A switch
		// fires selection events on both buttons, which can run updateCallback twice.
		btnAsc = new Button(this, SWT.RADIO);
		btnAsc.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				updateCallback.run();
			}
		});
		// Ascending is the default, and clear restores it.
		btnAsc.setSelection(true);
		btnAsc.setText("Asc");

		Button btnDesc = new Button(this, SWT.RADIO);
		btnDesc.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				updateCallback.run();
			}
		});
		btnDesc.setText("Desc");

		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);

		ToolItem tltmRemove = new ToolItem(toolBar, SWT.NONE);
		tltmRemove.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				removeCallback.accept(id);
			}
		});
		tltmRemove.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/progress_rem.gif"));

		ToolItem tltmAdd = new ToolItem(toolBar, SWT.NONE);
		tltmAdd.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				newCallback.accept(id);
			}
		});
		tltmAdd.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/add_exc.gif"));
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Returns the row to its initial state: the picker is cleared and the direction is ascending.
	 */
	public void clear() {
		pickableField.clear();
		btnAsc.setSelection(true);
	}

	
	public String getId() {
		return id;
	}

	public boolean isValid() {
		return Dtils.isNotBlank(pickableField.getField());
	}

	/**
	 * Reads the direction only from btnAsc, since the radio group guarantees that descending is
	 * selected when ascending is not. The field is not checked here, so callers use isValid first.
	 */
	public String getClause() {
		return new StringBuilder().append(pickableField.getField()).append(btnAsc.getSelection() ? " asc" : " desc").toString();
	}

}
