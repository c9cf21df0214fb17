/*
 * View that shows record previews when RecordPreview_Show events arrive, for Professional+
 * licenses. It subscribes in the constructor, before createPartControl, and unsubscribes in
 * dispose. Events are ignored while the part is hidden. The static enabled flag is set on
 * construction and cleared on dispose. isEnabled combines that flag with the license check so
 * other code can tell whether a licensed preview view exists.
 */
package com.raldefen.renrotix.ui.view.recordpreview;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.recordpreview.RecordPreviewWidget;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

public class RecordPreviewView extends ViewPart {

    private static boolean enabled = false;
    
    public static final String ID = "com.raldefen.renrotix.ui.view.recordpreview.RecordPreviewView";

    private EventSubscriptions subs = new EventSubscriptions();
    
    private Composite parent;

    private RecordPreviewWidget widget;
    
    public RecordPreviewView() {
        subs.subscribe(Events.RecordPreview_Show, event -> handleEvent(event));
        enabled = true;
        setTitleImage(UIResources.getImage("icons2/preview.png;icons2/preview_dark.png"));
        
    }

    private void handleEvent(Event event) {
        // Requests that arrive while the view is hidden are dropped, not queued.
        if (!Utils.getWorkbenchPage().isPartVisible(this)) {
            return;
        }
        
        // The event data is cast directly, so this event must carry a RecordPreviewRequest.
        RecordPreviewRequest request = (RecordPreviewRequest) event.getData();
        widget.setInput(request);
    }

    @Override
    public void createPartControl(Composite parent) {

        this.parent = parent;
    
        
        // Below Professional+ only an error text is shown and widget stays null.
        if (!LicenseLimits.instance.isProPlus()) {
            new ErrorText(new RfeMarginComposite(parent), "Record Preview is availale in Professional+ editions");
            return;
        }

        widget = new RecordPreviewWidget(parent);
        
        IActionBars actionBars = getViewSite().getActionBars();
        actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(),
              Utils.newAction("Test", () -> System.out.println("Copied!")));
    }

    @Override
    public void dispose() {
       enabled = false;
       super.dispose();
       // widget is null when the license check stopped createPartControl early.
       if (widget != null) {
           widget.dispose();
       }
       // Unsubscribing ends delivery of further preview events to this instance.
       subs.unsubscribe();
    }
    
    @Override
    public void setFocus() {
    }

    public static boolean isEnabled() {
        // Both conditions must hold: a view has been constructed and not yet disposed, and the
        // license, checked anew on each call, is still Professional+.
        if (enabled && LicenseLimits.instance.isProPlus()) {
            return true;
        }
        return false;
    }
    
}
