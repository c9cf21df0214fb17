/*
 * Command handler that schedules a RefreshRecordCountsJob for the current connection with its flag
 * set to false. RefreshAccurateRecordCountsHandler is the counterpart that passes true.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.RefreshRecordCountsJob;
import com.raldefen.renrotix.internal.utils.Utils;

public class RefreshApproxRecordCountsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		Connection conn = ConnectionService.INSTANCE.getCurrentConnection();
		// With no current connection nothing is scheduled and no message is shown.
		if (conn != null) {
			Utils.scheduleJob(new RefreshRecordCountsJob(conn, false));
		}		
	}
	
}
