/*
 * Creates a margin composite under the given parent; the constructor adds no child widgets of its
 * own.
 */
package com.raldefen.renrotix.internal.platformevents;

import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.swt.widgets.Composite;

public class PlatformEventsWidget extends RfeMarginComposite {

	public PlatformEventsWidget(Composite parent, Connection conn, String objName) {
		super(parent);
		
	}
	
}
