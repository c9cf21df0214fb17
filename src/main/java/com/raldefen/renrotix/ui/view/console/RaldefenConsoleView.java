/*
 * Console view that wraps the inherited console controls in an extra composite whose background
 * follows a connection's colour. createPartControl inserts that composite, lets the superclass
 * build its controls inside it and stretches each child to fill it. A subscription to
 * connection-update events repaints the composite through Utils.syncExec until dispose
 * unsubscribes.
 */
package com.raldefen.renrotix.ui.view.console;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.internal.console.ConsoleView;

public class RaldefenConsoleView extends ConsoleView {

	/** The ID of the view as specified by the extension. */
	public static final String Id = "com.raldefen.renrotix.ui.view.console.RaldefenConsoleView";  

	private Composite bgParent;

	/**
	 * Subscribed when the view object is constructed, before any control exists; the handler casts
	 * each event's data to a Connection.
	 */
	private EventSubscriptions subs = 
	        new EventSubscriptions()
	        .subscribe(Events.Connections_Updated, this::handleConnectionUpdated)
	        ;
	

	@Override
	public void dispose() {
		// Unsubscribing first stops connection events from reaching a view whose controls are
		// being torn down.
		this.subs.unsubscribe();
		super.dispose();
	}
	
	private void  handleConnectionUpdated(Event event) {
		Utils.syncExec(() -> {
			Connection conn = (Connection) event.getData();
			bgParent.setBackground(conn.getSwtColor());
		});
	}
	
	@Override
	public void createPartControl(Composite parent) {
		// Bg paint
		this.bgParent = new Composite(parent, SWT.NONE);
		
		// The 4-pixel margin leaves a border of bgParent visible around the console, so its
		// background colour shows.
		GridLayout gl_comSoql = new GridLayout(1, false);
        gl_comSoql.marginWidth = 4;
        gl_comSoql.marginHeight = 4;
        gl_comSoql.verticalSpacing = 0;			
        bgParent.setLayout(gl_comSoql);

		super.createPartControl(bgParent);
		// Children added by the superclass get GridData filling both directions, so they take all
		// the space in the single-column grid.
		for (Control child : bgParent.getChildren()) {
			child.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}
	}	
	
}
