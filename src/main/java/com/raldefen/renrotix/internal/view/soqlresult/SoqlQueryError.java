/*
 * Shows a failed query as read-only scrolling text: the error message in dark red, then the user's
 * query and the executed query in dark blue, each under its own heading and only when not blank.
 * The view is scrolled back to the top so the error is seen first.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeStyledText;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SoqlQueryError extends RfeFillingComposite {

	public SoqlQueryError(Composite parent, Connection connection, String userSoql, String processedSoql, String error) {
		super(parent, SWT.NONE);

		RfeStyledText text = new RfeStyledText(this, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);

		// error must not be null, since it is trimmed before display.
		text.appendDarkRed(error.trim() + "\n");

		if (Dtils.isNotBlank(userSoql)) {
			text.appendDarkBlue("\nUser Soql\n-----------------------------------------------------------------------------\n" + userSoql + "\n");
		}

		if (Dtils.isNotBlank(processedSoql)) {
			text.appendDarkBlue(
					"\nExecuted Soql\n-----------------------------------------------------------------------------\n" + processedSoql + "\n");
		}
		text.scrollToTop();
	}

}
