/*
 * Command handler whose execute method returns without doing anything, whatever the event.
 */
package com.raldefen.renrotix.ui.handler;

public class ViewOrgLimitsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
	}

}
