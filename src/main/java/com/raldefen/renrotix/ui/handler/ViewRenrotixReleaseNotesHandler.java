/*
 * Opens the release notes page inside the application, resolving its address from the
 * release-notes go-link key through the shared URL helper.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.Utils;

public class ViewRenrotixReleaseNotesHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		Utils.openUrlInternally("Renrotix Release Notes", Urls.INSTANCE.getGoUrl("docs:release-notes"));
	}

}
