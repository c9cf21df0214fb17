package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.renrotix.internal.common.Message;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Widget that edits the Properties (load or extract type) accessible inside
 * step editors.
 */
public abstract class InlinePropertiesEditor extends Composite {
    /**
     * Properties for which this widget edits the properties.
     */
    protected PropertiesBase<?> props;

    /**
     * Consumer to be notified for any feedback with the properties.
     */
    protected Consumer<Message> feedbackHandler;

    /**
     * Listener to be notified when any values inside the properties changed.
     */
    protected Runnable changeListener;

    /**
     * Creates instance of load properties editor widget.
     * 
     * @param parent
     *            Parent inside which this widget should be embedded.
     * @param props
     *            Properties to edit.
     */
    public InlinePropertiesEditor(Composite parent, PropertiesBase<?> props, Runnable changeListener, Consumer<Message> errorHandler) {
        // Default layout data fills both directions. Subclasses may replace it.
        super(parent, SWT.NONE);
        this.props = props;
        this.changeListener = changeListener;
        this.feedbackHandler = errorHandler;
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    }

    /**
     * Returns the properties associated with this editor.
     */
    public PropertiesBase<?> getProperties() {
        // Syncs first, so callers always receive the current UI values. As a side effect, props is
        // modified in place.
        syncUiToModel();
        return props;
    }

    /**
     * Syncs the data in the UI to the properties.
     */
    protected abstract void syncUiToModel();

    /**
     * Returns true, if data entered in the widget is valid. Otherwise false.
     */
    public abstract boolean validate();

    /**
     * Returns true, if data entered in the widget is valid for mapping step.
     * Otherwise false. Default implementation returns true. If specific validations
     * need to be performed, subclasses need to override.
     */
    public boolean validateForMapping(Consumer<Message> errorConsumer) {
        // Subclasses that need mapping checks override this.
        return true;
    }

    /**
     * SWT's Widget.checkSubclass rejects subclasses from outside SWT. An empty override allows
     * extending Composite.
     */
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
}
