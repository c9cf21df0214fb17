/*
 * A composite that invalidates sessions. Its toolbar holds a connection picker, an Invalidate
 * button and a status line, and sits above a text viewer where the user types session ids, one per
 * line. Invalidate refuses blank input, then takes the connected connection from the picker and
 * calls invalidateSessions inside a progress dialog. The result comes back through syncExec, as an
 * info dialog on success or an error in the toolbar status on failure.
 */
package com.raldefen.renrotix.internal.miscutilities;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class InvalidateSessionsWidget extends RfeMarginComposite {
	private Connection conn;

	private RfeToolBar tb;
	private ComboConns conns;

	private CodeViewerWidget txtSessionIds;

	public InvalidateSessionsWidget(Composite parent, Connection conn) {
		super(parent);
		this.conn = conn;

		createToolBar();
		txtSessionIds = new CodeViewerWidget(this);
	}

	private void createToolBar() {
		tb = new RfeToolBar(this);

		conns = tb.addConnections(conn);

		tb.buttonExecute("Invalidate", "Invalidate Sessions", () -> invalidate());
		tb.addStatus();

		tb.setStatus("Enter one or more session ids and click on Invalidate");
	}

	private void invalidate() {
		if (Dtils.isBlank(txtSessionIds.getText())) {
			tb.setStatusError("Please enter or more more session ids and try again");
			return;
		}

		// The picker's connected connection replaces the field, so the constructor's connection is
		// used only as the argument to addConnections.
		conn = conns.getConnectedConnection();

		// Each newline-separated line becomes one id, untrimmed; for example "a\n\nb" yields ["a",
		// "", "b"].
		List<String> sessionIds = Arrays.asList(txtSessionIds.getText().split("\n"));

		Utils.runInProgressDialog("Invalidating Sessions...", IProgressMonitor.UNKNOWN, monitor -> {

			try {
				conn.invalidateSessions(sessionIds);
				// Dialogs and status updates go through syncExec because this callback may run
				// outside the display thread.
				Utils.syncExec(() -> {
					Utils.showInfo("Sessions Invalidated", "Specified sessions have been invalidated");
				});
			} catch (Exception e) {
				Utils.syncExec(() -> {
					tb.setStatusError(e.getMessage());
				});
			}
		});
	}

}
