/*
 * Shows the chosen connections as a one-line summary in a text field, with a picker over all
 * connections from ConnectionService for changing them.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.common.ItemPickerOptions;
import com.raldefen.renrotix.internal.common.ItemPickerText;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ConnectionPickerText extends ItemPickerText<Connection> {

	public ConnectionPickerText(Composite parent, List<Connection> selectedItems) {
		super(parent, items -> getConnectionsText(items), createOptions(selectedItems));
	}
	
	private static String getConnectionsText(List<Connection> items) {
		if(items.isEmpty())
			return "";
		
		// For two connections named A and B this gives "2 connections (A, B)"; one gives "1
		// connections (A)", and an empty list gives an empty string.
		return items.size() + " connections (" + items.stream().map(conn -> conn.getName()).collect(Collectors.joining(", ")) + ")";
	}
	
	/**
	 * The same options ConnectionPickerDialog builds, minus the ignored items.
	 */
	private static ItemPickerOptions<Connection> createOptions(List<Connection> selectedConns) {
		ItemPickerOptions<Connection> options = new ItemPickerOptions<>(); 
		options
			.setTitle("Select one or more connections")
			.setAvailableItems(ConnectionService
									.INSTANCE
									.getConnections())
			.setLabelProvider(Utils.newLabelProvider(conn -> ((Connection) conn).getName(), conn -> ImageProvider.getViewerImage(conn)))
			.setSelectedItems(selectedConns);
		
		return options;
	}
	

}
