package com.raldefen.renrotix.internal.logger;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.WorkbenchErrorHandler;

/**
 * The workbench's status handler. Cancellations are dropped, business errors are shown as a plain
 * message, and other errors are reported before the default handling.
 */
public class RaldefenErrorHandler extends WorkbenchErrorHandler {

	@Override
	public void handle(StatusAdapter statusAdapter, int style) {
		IStatus status = statusAdapter.getStatus();
		Throwable e = status.getException();
		if (e instanceof UserCanceledException || e instanceof OperationCanceledException) {
			return;
		}
		if (e instanceof BusinessException) {
			Utils.showError("Error", e.getMessage());
			return;
		}
		if (status.getSeverity() == IStatus.ERROR) {
			LoggerService.INSTANCE.trackError(status.getMessage(), e);
		}
		super.handle(statusAdapter, style);
	}
}
