/*
 * Command handler that delegates entirely to MasterPasswordService.resetMasterPassword, with no
 * confirmation or arguments of its own.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.masterpassword.MasterPasswordService;

public class ResetMasterPasswordHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		MasterPasswordService.INSTANCE.resetMasterPassword();
	}
	
}
