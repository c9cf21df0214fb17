/*
 * Title-area dialog that can be made impossible to dismiss from the window frame. Without the
 * closeable flag the shell has no close button, Escape is swallowed and shell close requests are
 * ignored, so the dialog must be ended by its buttons or by code.
 */
package com.raldefen.renrotix.internal.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public abstract class RfeNoCloseTitleAreaDialog extends RfeTitleAreaDialog {

	private boolean closeable;
	
	public RfeNoCloseTitleAreaDialog(Shell parentShell, String cls) {
		this(parentShell, cls, false);
	}

	public RfeNoCloseTitleAreaDialog(Shell parentShell, String cls, boolean closeable) {
		// closeable only adds SWT.CLOSE to the style; it is assigned after the chained
		// constructors return, so it reads false while they run.
		this(parentShell, closeable ? (SWT.APPLICATION_MODAL | SWT.BORDER | SWT.MAX | SWT.TITLE | SWT.RESIZE | SWT.CLOSE) : (SWT.APPLICATION_MODAL | SWT.BORDER | SWT.MAX | SWT.TITLE | SWT.RESIZE), cls);
		this.closeable = closeable;
	}

	/**
	 * Leaves closeable false, so callers that pass their own style still get Escape and shell
	 * close blocked.
	 */
	public RfeNoCloseTitleAreaDialog(Shell parentShell, int shellStyle, String cls) {
		super(parentShell, shellStyle, cls, true);
	}

	@Override
	protected void configureShell(Shell newShell) {
		if (!closeable) {
			// Prevents Escape from closing the dialog
			newShell.addListener(SWT.Traverse, t -> {
				if (t.detail == SWT.TRAVERSE_ESCAPE) {
					t.doit = closeable;
				}
			});
		}

		super.configureShell(newShell);
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		// JFace Window ignores a shell close request when this returns false.
		return closeable;
	}

	public boolean isCloseable() {
		return closeable;
	}
}
