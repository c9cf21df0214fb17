/*
 * Lets the user pick connections from every connection the ConnectionService holds, with some
 * preselected and others left out of the choices. Both constructors end in createOptions; the
 * shorter one passes an empty ignored list.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.common.ItemPickerDialog;
import com.raldefen.renrotix.internal.common.ItemPickerOptions;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class ConnectionPickerDialog extends ItemPickerDialog<Connection> {
	
	public ConnectionPickerDialog(Shell parent, List<Connection> selectedConns) {
		this(parent, selectedConns, new ArrayList<>());
	}

	public ConnectionPickerDialog(Shell parent, List<Connection> selectedConns, List<Connection> ignoredConnections) {
		super(parent, createOptions(selectedConns, ignoredConnections));
	}
	
	private static ItemPickerOptions<Connection> createOptions(List<Connection> selectedConns, List<Connection> ignoredConnections) {
		ItemPickerOptions<Connection> options = new ItemPickerOptions<>(); 
		options
			.setTitle("Select one or more connections")
			.setAvailableItems(ConnectionService
									.INSTANCE
									.getConnections())
			.setLabelProvider(Utils.newLabelProvider(conn -> ((Connection) conn).getName(), conn -> ImageProvider.getViewerImage(conn)))
			.setSelectedItems(selectedConns)
			.setIgnoredItems(ignoredConnections);
		
		return options;
	}
	
}
