/*
 * Editor input for the "Compare Users" editor. It holds a connection and a list of users, supplies
 * the name and the user.png image, and creates a CompareUsersWidget over the same user list when
 * the editor builds its content.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompareUsersInput extends WidgetedEditorInput {
	private String sobjectName;
	private Connection conn;
	private List<UserRecord> users;
	
	public CompareUsersInput(Connection conn, List<UserRecord> users) {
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
		// Returns null, so no tooltip text is supplied.
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// Each call builds a new widget over the same user list held by this input.
		return new CompareUsersWidget(comp, users);
	}

	public String getSobjectName() {
		return sobjectName;
	}

	/**
	 * A fluent setter that returns this, so it can be chained right after the constructor.
	 */
	public CompareUsersInput setSobjectName(String sobjectName) {
		this.sobjectName = sobjectName;
		return this;
	}
}
