/*
 * Workbench view that shows the recent-files list inside a margin composite, or only an error text
 * when the license is the free edition. In the free case widget stays null, and both dispose and
 * setFocus hand that null to the Utils helpers. Each focus change also records a page visit with
 * the logger.
 */
package com.raldefen.renrotix.ui.view.recentfiles;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecentFilesView extends RfeViewPart {

    public static final String ID = "com.raldefen.renrotix.ui.view.recentfiles.RecentFilesView";

    private RecentFilesWidget widget;

    public RecentFilesView() {
    }

    @Override
    public void dispose() {
        // The widget is released before the part's own disposal runs.
        Utils.dispose(widget);
        super.dispose();
    }

    @Override
    public void createPartControl(Composite parent) {
        Composite container = new RfeMarginComposite(parent, SWT.NONE);
        
        // The free edition stops here, so no RecentFilesWidget and no update subscription are
        // created.
        if (LicenseLimits.instance.isFree()) {
            new ErrorText(container, "Recent Files feature is available in Essential+ editions");
            return;
        }
        
        widget = new RecentFilesWidget(container);
    }
    
    @Override
    public void setFocus() {
    	LoggerService.INSTANCE.trackPage(getClass());
        Utils.setFocus(widget);
    }

}
