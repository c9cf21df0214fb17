/*
 * Shows a connection's color as a frame around this widget. The constructor wraps the widget in an
 * extra composite, and that wrapper's background and margins form the frame. setConnection paints
 * the wrapper and sets its margins to the preferred color size. Connection update and removal
 * events take the same path, but only an event whose connection id matches the current one
 * repaints the frame.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.preferences.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ConnectionColorComposite extends Composite {		
	protected EventSubscriptions subs = new EventSubscriptions();
	protected Connection conn;
	private Composite colorComposite;
	protected Refresher refresher = new Refresher();
	
	/**
	 * Layout of the wrapper built by the most recent createSuperComposite call; because it is
	 * static, setConnection changes the margins of that latest wrapper.
	 */
	private static GridLayout glConnColor;
	
	public ConnectionColorComposite(Composite parent, Connection conn) {
		// Java requires the super call first, so the wrapper is built by a static helper and this
		// widget becomes the wrapper's child.
		super(createSuperComposite(parent), SWT.NONE);
		// A parent's disposal releases this widget without calling dispose(); this listener still runs.
		addDisposeListener(e -> subs.unsubscribe());

		// The wrapper returned by createSuperComposite, kept so that setConnection can color it.
		colorComposite = getParent();
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 3;
		gridLayout.marginHeight = 3;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);

		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		setBackground(UIResources.getColorWidgetBg());

		setConnection(conn);
		subs.subscribe(Events.Connections_Updated, (evt) -> Utils.syncExec(() -> handleConnectionUpdated(evt)));
		subs.subscribe(Events.Connection_Removed, (evt) -> Utils.syncExec(() -> handleConnectionUpdated(evt)));		
	}	

	@Override
	public void dispose() {
		subs.unsubscribe();
		refresher.dispose();
		super.dispose();
	}
	
	private static Composite createSuperComposite(Composite parent) {
		GridLayout glParent = new GridLayout(1, false);
		glParent.marginBottom = 0;
		glParent.marginTop = 0;
		glParent.marginLeft = 0;
		glParent.marginRight = 0;
		glParent.marginWidth = 0;
		glParent.marginHeight = 0;
		glParent.verticalSpacing = 0;
		glParent.horizontalSpacing = 0;
		
		// Replaces whatever layout the caller's parent had with a single column that has no
		// margins or spacing, so the wrapper fills it edge to edge.
		parent.setLayout(glParent);
		
		Composite colorComposite = new Composite(parent, SWT.NONE);

		glConnColor = new GridLayout(1, false);
		glConnColor.marginWidth = 3;
		glConnColor.marginHeight = 3;
		glConnColor.verticalSpacing = 0;		
		colorComposite.setLayout(glConnColor);

		colorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		return colorComposite;
	}
	
	private void handleConnectionUpdated(Event event) {
		Connection conn = ((Connection) event.getData());
		// Ignores events with no data and events for any other connection; with no current
		// connection, nothing is applied.
		if(this.conn != null && conn != null && this.conn.getId().equals(conn.getId()))
			setConnection(conn);
	}
	
	public void setConnection(Connection conn) {
		this.conn = conn;
		// Events can arrive after the wrapper is gone; the connection is still stored but nothing
		// is drawn.
		if(colorComposite.isDisposed())
			return;
		
		// When the license disables connection colors, the wrapper's background is left as it was.
		if(LicenseLimits.instance.isConnectionColorsEnabled()) {
			if(conn != null)
				colorComposite.setBackground(conn.getSwtColor());
			else
				colorComposite.setBackground(null);
		}
		
		// A null connection keeps the previous margins.
		if(conn != null) {			
			glConnColor.marginHeight = Preferences.getConnColorSize();
			glConnColor.marginWidth =  Preferences.getConnColorSize();
		}
		// Lays the wrapper out again so that new margins take effect.
		colorComposite.layout();
	}

	// Allow subclassing of this SWT widget
	protected void checkSubclass() {
	}
}
