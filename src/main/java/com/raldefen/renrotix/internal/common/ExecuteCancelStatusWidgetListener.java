package com.raldefen.renrotix.internal.common;

/**
 * Default hooks both report success, so the widget enters cancel mode after execute.
 */
public class ExecuteCancelStatusWidgetListener {
	/**
	 * Starts the task.
	 * 
	 * @return true if execution has started properly false if execution could not
	 *         start or completed immediately.
	 */
	public boolean execute() {
		return true;
	}

	/**
	 * Implement "cancel" for the task.
	 * 
	 * @return true if cancellation has been requested false if cancellation is not
	 *         supported or completed immediately
	 */
	public boolean cancel() {
		return true;
	}

}
