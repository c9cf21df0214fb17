/*
 * Base for editor inputs that build their own SWT control for WidgetedEditor. It supplies
 * defaults: no image, no-op save, focus and disposal hooks, and a state that is never dirty.
 * Subclasses must only implement createWidget.
 */
package com.raldefen.renrotix.ui.editor.widgeted;

import com.raldefen.renrotix.internal.common.BaseEditorInput;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class WidgetedEditorInput extends BaseEditorInput {

    /**
     * Starts as a no-op so a subclass can call it before any editor has installed its own
     * callback.
     */
    protected Consumer<String> titleCallback = title -> {
    };

    public abstract Control createWidget(Composite parent);

    public Image getImage() {
        return null;
    }

    public void save(IProgressMonitor monitor) {
    }

    public boolean isDirty() {
        return false;
    }

    public Consumer<String> getTitleCallback() {
        return titleCallback;
    }

    /**
     * Returns this so the setter can be chained with other calls on the input.
     */
    public WidgetedEditorInput setTitleCallback(Consumer<String> titleCallback) {
        this.titleCallback = titleCallback;
        return this;
    }

    public boolean setFocus() {
        return true;
    }

    public void preDispose() {

    }

    public void dispose() {
    }

}
