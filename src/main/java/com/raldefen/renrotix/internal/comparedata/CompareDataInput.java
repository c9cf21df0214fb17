/*
 * Editor input for a data comparison that holds a name, the source and target connections and a
 * query, and builds a CompareDataWidget from them when the editor asks for its control. The widget
 * is kept so that dispose can release it. The title falls back to "Compare Data" when the name is
 * blank, and no tooltip is given.
 */
package com.raldefen.renrotix.internal.comparedata;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompareDataInput extends WidgetedEditorInput {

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
		widget = new CompareDataWidget(comp, connSource, connTarget, soql);
		return widget;
	}

	@Override
	public void dispose() {
		// Only releases a widget after createWidget has stored one; before that the field is still
		// null when handed to Utils.dispose.
		Utils.dispose(widget);
	}

	@Override
	public String getName() {
		return Dtils.firstNotBlank(name, "Compare Data");
	}
}
