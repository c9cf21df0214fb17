/*
 * An editor input that opens a compare data view for a source connection, a target connection and
 * a SOQL query. The widget is only built when createWidget is called. The input keeps that widget
 * so dispose can release it. The tab name falls back to a default when no name was given.
 */
package com.raldefen.renrotix.internal.comparedatabkp;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompareDataInput extends WidgetedEditorInput 
{
	private Connection connSource;
	private Connection connTarget;
	private String soql;
	private String name;
	private CompareDataWidget widget;

	public CompareDataInput() {}
	
	public CompareDataInput(String name, Connection connSource, Connection connTarget, String soql) {
		this.name = name;
		this.connSource = connSource;
		this.connTarget = connTarget;
		this.soql = soql;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/syncPanels.png;icons2/syncPanels_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// The widget is stored as well as returned, so dispose can release the same instance.
		return widget = new CompareDataWidget(comp, connSource, connTarget, soql);
	}

	@Override
	public void dispose() 
	{
		Utils.dispose(widget);
	}

	@Override
	public String getName() {
		// Uses "Compare Data" when the name is null or blank, as with the no-argument constructor.
		return Dtils.firstNotBlank(name, "Compare Data");
	}
}
