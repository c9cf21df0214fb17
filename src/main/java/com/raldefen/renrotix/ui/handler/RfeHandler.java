/*
 * Base class for the package's handlers. The Eclipse entry point wraps the event in
 * RfeExecutionEvent, runs the subclass's execute inside Utils.runInErrorGuard, and always returns
 * null.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public abstract class RfeHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Utils.runInErrorGuard(() -> execute(new RfeExecutionEvent(event)));
		return null;
	}

	public abstract void execute(RfeExecutionEvent event) throws Exception;

}
