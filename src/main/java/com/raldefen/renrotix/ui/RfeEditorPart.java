package com.raldefen.renrotix.ui;

import com.raldefen.renrotix.internal.logger.LoggerService;

import org.eclipse.ui.part.EditorPart;

public abstract class RfeEditorPart extends EditorPart {

    public RfeEditorPart() {
        super();
        // Every subclass instance reports its concrete class to the logger service when it is
        // constructed.
        LoggerService.INSTANCE.trackPage(this.getClass());
    }

    /**
     * Empty hooks for subclasses to override.
     */
    protected void partActivated() {
    }

    protected void partClosed() {
    }

}
