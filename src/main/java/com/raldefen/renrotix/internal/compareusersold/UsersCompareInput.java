/*
 * Editor input titled "Compare Users" that keeps a connection and a list of user records, and
 * builds the comparison widget from that user list when the editor asks for its control.
 */
package com.raldefen.renrotix.internal.compareusersold;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class UsersCompareInput extends WidgetedEditorInput {

	private String sobjectName;
	private Connection conn;
	private List<UserRecord> users;

	public UsersCompareInput(Connection conn, List<UserRecord> users) {
		this.conn = conn;
		this.users = users;
	}

	@Override
	public String getName() {
		return "Compare Users";
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("user.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// Only the user list is handed to the widget.
		return new UsersCompareWidget(comp, users);
	}

	public String getSobjectName() {
		return sobjectName;
	}

	/**
	 * Returns this so the setter can be chained after the constructor.
	 */
	public UsersCompareInput setSobjectName(String sobjectName) {
		this.sobjectName = sobjectName;
		return this;
	}

}
