/*
 * Shows a piece of text in an editable LongText widget, with a "Wrap Text" checkbox and a live
 * character count, and returns the edited text when the user accepts. Changing the wrap setting
 * cannot be done on the existing widget here, so toggleWrapping flips the flag and rebuilds every
 * child of the dialog area, carrying the typed text across. The text field holds the constructor
 * value until OK succeeds, and only then takes the edited content. When the text is marked
 * required, OK is refused while the content is blank.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LongTextDialog extends RfeTitleAreaDialog {

    private LongText         txtText;
    private Composite       container;
    /**
     * Starts true and is flipped by toggleWrapping before each rebuild; the checkbox is always set
     * from it.
     */
    private boolean         wrapped    = true;
    private Button         btnWrapText;
    private String         title;
    private String         message;
	private String text;
	private boolean required;

	private Label lblChars;

    public LongTextDialog(Shell parentShell, String title, String message, String text, boolean required) {
        super(parentShell, "LongTextDialog", false);
        this.title = title;
        this.message = message;
        this.text = text;
        this.required = required;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        container = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = (GridLayout) container.getLayout();
        gridLayout.numColumns = 2;
        gridLayout.marginWidth = 5;
        gridLayout.marginHeight = 5;
        createToolBar(container);
        createErrorControls(container);
        setTitle(title);
        setMessage(message);
        // Two toggles leave wrapped unchanged but rebuild the controls twice. Running this through
        // execAsync lets it happen after createDialogArea has returned, and focus goes to the
        // newly created text widget.
        Utils.execAsync(() -> {
        	toggleWrapping();
        	toggleWrapping();
        	txtText.setFocus();
        });
        return container;
    }

    private void createToolBar(Composite container) {
    }

    /**
     * Disposes every child of the container and creates new ones. It fills the widget from the
     * text field, not from what was typed, so toggleWrapping must put the typed content back
     * afterwards.
     */
    private void createErrorControls(Composite container) {
        Utils.disposeChildren(container);

        txtText = new LongText(container, wrapped, false, true, true);
        txtText.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 2, 1));
        txtText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        txtText.setText(Dtils.emptyIfNull(text));
        // Keeps the count label in step with each edit made after this point.
        txtText.addModifyListener(Utils.newModifyListener(v -> updateChars()));

        btnWrapText = new Button(container, SWT.CHECK);
        btnWrapText.setText("Wrap Text");
        btnWrapText.setSelection(wrapped);
        btnWrapText.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                toggleWrapping();
                // btnWrapText now refers to the button that toggleWrapping has just recreated, not
                // the one that was clicked.
                btnWrapText.setSelection(wrapped);
            }
        });
        
        lblChars = new Label(container, SWT.NONE);
        lblChars.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        container.layout(true, true);
        // The setText call above ran before the listener and the label existed, so the first count
        // has to be set here.
        updateChars();
    }

    private void updateChars() {
    	String text = txtText.getText();
    	// For example, "abc" gives "(3 chars)".
    	int length = (text == null) ? 0 : text.length();
    	lblChars.setText("(" + length + " chars)");
	}

	@Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Ok", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    protected void toggleWrapping() {
        wrapped = !wrapped;
        
        // Must be read before createErrorControls disposes this widget.
        String typedText = txtText.getText();
        
        createErrorControls(container);
        txtText.setText(typedText);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 300);
    }

	@Override
	protected void okPressed() {
		// A blank required entry keeps the dialog open and shows an error, and the text field is
		// left unchanged.
		if (required && Dtils.isBlank(txtText.getText())) {
			setErrorMessage("Please enter text");
			return;
		}
		// Cancel never reaches this line, so getText then still returns the constructor value.
		text = txtText.getText();
		super.okPressed();
	}

	public String getText() {
		return this.text;
	}
}
