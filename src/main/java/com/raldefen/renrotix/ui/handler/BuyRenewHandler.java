/*
 * Opens the trial buy URL obtained from Urls through Utils.openUrl when the command runs.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.Utils;

public class BuyRenewHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        Utils.openUrl(Urls.INSTANCE.getTrialBuyUrl());
    }

}
