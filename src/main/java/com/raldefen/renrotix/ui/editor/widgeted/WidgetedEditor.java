/*
 * Hosts an SWT control inside a workbench editor. The control is built either by a function passed
 * to the constructor or by a WidgetedEditorInput. init stores the input, and createPartControl
 * later reads it to build the widget and wire title updates. dispose lets the input react before
 * the widget is disposed. The editor never reports itself dirty and refuses Save As, while saving
 * and connection lookup go to the input.
 */
package com.raldefen.renrotix.ui.editor.widgeted;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.RfeEditorPart;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class WidgetedEditor extends RfeEditorPart implements ConnectionProvider {

    public static final String ID = "com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor";

    private IEditorInput input;

    private WidgetedEditorInput winput;

    private Control widget;

    /**
     * When set, this takes precedence over the input: createPartControl applies it and skips the
     * input type check, so winput stays null.
     */
    private Function<Composite, Composite> controlCreator;

    public WidgetedEditor() {
    }

    public WidgetedEditor(Function<Composite, Composite> controlCreator) {
        this.controlCreator = controlCreator;
    }

    @Override
    public void createPartControl(Composite parent) {

        Composite container = new RfeFillingComposite(parent, SWT.NONE);

        if (controlCreator == null) {

            // An input of any other type leaves only an error message in the container, and widget
            // stays null.
            if (!(input instanceof WidgetedEditorInput)) {
                new ErrorText(container, "Widgeted Editor expects Input of type WidgetedEditorInput!");
                return;
            }

            winput = (WidgetedEditorInput) input;

            setPartName(winput.getName());
            setTitleToolTip(winput.getToolTipText());
            setTitleImage(winput.getImage());

            // Lets the input rename the editor tab later by calling the callback it now holds,
            // instead of only at creation.
            winput.setTitleCallback(title -> {
                setPartName(title);
            });

            // The input owns how the control is built; the editor only keeps the returned control
            // for focus and disposal.
            widget = winput.createWidget(container);

        }
        else {
            widget = controlCreator.apply(container);
        }

    }

    @Override
    public void setFocus() {
        Utils.setFocus(widget);
    }

    // this is the dispose called for editor
    @Override
    public void dispose() {
        // winput is only set when the editor was built from a WidgetedEditorInput
        if (winput != null) {
            // The input is notified before Utils disposes the widget and before the part itself is
            // disposed.
            winput.preDispose();
        }
        Utils.dispose(widget);
        super.dispose();
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Keeps the input for createPartControl, which the workbench calls only after init, so the
        // type check there sees the same object.
        this.input = input;
        super.setInput(input);
        super.setSite(site);
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Saving is left entirely to the input; by default WidgetedEditorInput.save does nothing.
        winput.save(monitor);
    }

    @Override
    public void doSaveAs() {
        // does nothing
    }

    @Override
    public Connection getConnection() {
        // Only an input that is itself a ConnectionProvider supplies a connection; any other input
        // yields null.
        if (input instanceof ConnectionProvider) {
            return ((ConnectionProvider) input).getConnection();
        }
        return null;
    }

}
