/*
 * Reuses the user debug text view to show the content's error log instead, by overriding refresh
 * to set that text.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogUserDebugWidget;

public class DebugLogErrorsWidget extends DebugLogUserDebugWidget {


    public DebugLogErrorsWidget(DebugLogContent content) {
        super(content);
    }


    @Override
    public void refresh() {
        setText(content.getErrorLog());
    }

}
