package com.raldefen.dataloader.common.notification;

import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.notification.model.NotificationModel;

/**
 * Sends the outcome of a dataload run over one channel, or over all of them.
 */
public interface NotificationsHandler {
	/**
	 * A null model means the handler builds one from the run.
	 */
	void notify(DataloadRun run, NotificationModel model);
}
