/*
 * View that keeps the parent composite at creation and builds a RecordHistoryWidget in it only
 * when setInput supplies a connection, an object name and record ids. getNewSecondaryId hands out
 * "1", "2" and so on from a static counter, so several instances can be opened with distinct
 * secondary ids.
 */
package com.raldefen.renrotix.ui.view.recordhistory;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.handlers.RecordHistoryWidget;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class RecordHistoryView extends ViewPart {

    public static final String ID = "com.raldefen.renrotix.ui.view.recordhistory.RecordHistoryView";

    private Composite parent;
    private RecordHistoryWidget widget;
    
    public RecordHistoryView() {
    }

    @Override
    public void createPartControl(Composite parent) {
        this.parent = parent;
    }

    public void setInput(Connection conn, String sobject, List<String> recordIds) {
        widget = new RecordHistoryWidget(parent, conn, sobject, recordIds);
    }

    @Override
    public void setFocus() {
    }
    
    private static AtomicInteger secondaryId = new AtomicInteger();
    
    public static String getNewSecondaryId() {
        // The AtomicInteger keeps ids distinct across threads. The first call returns "1".
        return secondaryId.incrementAndGet() + "";
    }
    
}
