/*
 * Shows the chosen object names as comma-separated text beside a toolbar menu that opens object
 * selection. The menu reads the connection and the current selection through suppliers, so a later
 * setConnection is seen the next time it opens. Its callback replaces the stored selection and
 * rewrites the text. getObjectNames parses the text box rather than the stored list, so names
 * typed by hand are returned too.
 */
package com.raldefen.renrotix.internal.common.widgets.objectpicker;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Provides inline text box along with a toolbar menu to select objects.
 */
public class ObjectPickerInlineTextWidget extends RfeFillingComposite {

	private Text text;
	private ObjectPickerOptions options;
	private List<SobjectSummary> selectedObjects = new ArrayList<>();
	private Connection conn; 

	public ObjectPickerInlineTextWidget(Composite parent, Connection conn, ObjectPickerOptions options) {
		super(parent, SWT.NONE, 2);

		this.conn=conn;
		this.options = options;
		
		text = new Text(this, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		RfeToolBar tb=new RfeToolBar(this, false);
		
		tb.menuSelectObjects(() -> this.conn, new ObjectPickerOptions2(), () -> selectedObjects, 
				objs -> handleObjectsSelection(objs));
		
	}
	
	/**
	 * The incoming list replaces the old one outright rather than being merged into it.
	 */
	private void handleObjectsSelection(List<SobjectSummary> objs) {
		this.selectedObjects=objs;
		
		updateObjectsSelectionStatus();		
	}
	
	private void updateObjectsSelectionStatus() {
		// Joins names with a comma and a space; an empty selection clears the text.
		this.text.setText(selectedObjects.stream().map(sobj -> sobj.getName()).collect(Collectors.joining(", ")));
	}
	
	public List<String> getObjectNames(){
		return Dtils.fromCsv(this.text.getText());
	}

	public void setConnection(Connection conn) {
		this.conn=conn;
	}
	
}
