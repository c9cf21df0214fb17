/*
 * Describes the editor used to compare and manage security across a list of profiles and
 * permission sets on one connection. The caller supplies the connection and prosets. An optional
 * object name and starting tab are set through chaining setters. When the editor builds its
 * control, all four values are handed to `CompareProsetsWidget`.
 */
package com.raldefen.renrotix.internal.compareprosets;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ProsetSecurityInput extends WidgetedEditorInput {

	private String sobjectName;

	private ProsetSecurityTab startingTab;

	private Connection conn;

	private List<Proset> prosets;

	public ProsetSecurityInput(Connection conn, List<Proset> prosets) {
		this.conn = conn;
		this.prosets = prosets;
	}

	@Override
	public String getName() {
		return "Compare/Manage Profiles/Permsets Security";
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("icons2/readonly.png;icons2/readonly_dark.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	/**
	 * Reads `sobjectName` and `startingTab` at the moment the widget is built, so the setters must
	 * be called before the editor creates its control to take effect. Both may still be null.
	 */
	@Override
	public Control createWidget(Composite comp) {
		return new CompareProsetsWidget(comp, prosets, conn, sobjectName, startingTab, false);
	}

	public String getSobjectName() {
		return sobjectName;
	}

	/**
	 * Returns this for chaining, e.g. `new ProsetSecurityInput(conn,
	 * prosets).setSobjectName("Account").setStartingTab(ProsetSecurityTab.fields)`.
	 */
	public ProsetSecurityInput setSobjectName(String sobjectName) {
		this.sobjectName = sobjectName;
		return this;
	}

	public ProsetSecurityTab getStartingTab() {
		return startingTab;
	}

	public ProsetSecurityInput setStartingTab(ProsetSecurityTab startingTab) {
		this.startingTab = startingTab;
		return this;
	}

}
