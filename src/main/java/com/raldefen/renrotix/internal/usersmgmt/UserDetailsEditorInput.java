/*
 * Describes an editor for the users in a UsersModel on one connection. It builds its widget only
 * when asked and treats two inputs as equal when their connection name plus user ids match.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class UserDetailsEditorInput extends WidgetedEditorInput {

	private UsersModel usersModel;
	private Connection conn;

	public UserDetailsEditorInput(Connection conn, UsersModel usersModel) {
		this.conn = conn;
		this.usersModel = usersModel;
	}

	@Override
	public String getName() {
		// One user gives 'User Details - ' followed by that user's name; any other count, 0
		// included, gives the number, for example 'User Details - 3 Users'.
		if (usersModel.getUsers().size() == 1)
			return "User Details - " + usersModel.getUsers().get(0).getName();
		else
			return "User Details - " + usersModel.getUsers().size() + " Users";
	}

	@Override
	public String getToolTipText() {
		return conn.getName() + " - " + getName();
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("user.png");
	}

	@Override
	public Control createWidget(Composite comp) {
		return new UserDetailsWidget(comp, conn, usersModel);
	}

	@Override
	public int hashCode() {
		// Hashes the same joined string that equals compares, so equal inputs get equal hash
		// codes.
		return (conn.getName() + usersModel.getUserIds()).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (this == obj) return true;
		// The classes must match exactly, so an instance of a subclass never equals this one.
		if (!this.getClass().equals(obj.getClass())) return false;
		// Two inputs of the same class count as equal when their identity strings match.
		UserDetailsEditorInput other = (UserDetailsEditorInput) obj;
		if ((conn.getName() + usersModel.getUserIds()).equals(other.conn.getName() + other.usersModel.getUserIds())) return true;
		return false;
	}

}
