/*
 * Runs the inherited local-file opening after a package XML license check, with isPackageXml
 * answering true for every file.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;

import java.io.File;

public class OpenPackageXmlsHandler extends RenrotixOpenLocalFileHandler {
	
	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseLimits.instance.ensurePackageXmlsEnabled();
		
		super.execute(event);
	}
	
	/**
	 * Answers true regardless of the file.
	 */
	@Override
	protected boolean isPackageXml(File file) {
		return true;
	}

}
