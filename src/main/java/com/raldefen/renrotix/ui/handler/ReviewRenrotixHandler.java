/*
 * Command handler that opens ReviewDialog, parented to the main shell, whenever the command runs.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.review.ReviewDialog;
import com.raldefen.renrotix.internal.utils.Utils;

public class ReviewRenrotixHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {

		new ReviewDialog(Utils.getMainShell()).open();
	}
}
