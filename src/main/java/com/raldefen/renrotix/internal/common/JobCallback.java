package com.raldefen.renrotix.internal.common;

import org.eclipse.swt.widgets.Display;

/**
 * Receives the result of a background job. Jobs call fireJobCompletedAsync from their own thread,
 * and jobCompleted then runs later on the UI thread.
 */
public abstract class JobCallback {

	public abstract void jobCompleted(Object response);

	public void fireJobCompletedAsync(Object response) {
		Display display = Display.getDefault();
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(() -> jobCompleted(response));
	}
}
