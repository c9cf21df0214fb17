/*
 * Builds a composite with margins from a parent and adds nothing of its own.
 */
package com.raldefen.renrotix.internal.reports.staleresources;

import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;

import org.eclipse.swt.widgets.Composite;

public class StaleReportsWidget extends RfeMarginComposite {

	public StaleReportsWidget(Composite parent) {
		super(parent);
	}

}
