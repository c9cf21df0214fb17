/*
 * Opens the contact support dialog, parented to the main application shell, when the command runs.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.contactsupport.ContactSupportDialog;
import com.raldefen.renrotix.internal.utils.Utils;

public class ContactSupportHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        new ContactSupportDialog(Utils.getMainShell()).open();
    }

}
