/*
 * Composite that wraps a CodeViewer, with an optional "Wrap Text" checkbox. The wrap style is
 * fixed when the SWT widget is created, so toggling it rebuilds the viewer: createControls
 * disposes the container's children and builds a new CodeViewer. The new viewer gets its text,
 * language, modify listeners and error color back from the fields, so those fields must stay up to
 * date for the content to survive a rebuild.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CodeViewerWidget extends RfeFillingComposite {

	/**
	 * Cached content used to refill the viewer after a rebuild; setText and toggleWrapping update
	 * it.
	 */
	private String text;
	private Button btnWrapText;
	private boolean wrapped;
	private CodeViewer txtText;
	private boolean errorMode;
	private RfeFillingComposite container;
	private boolean readonly;
	private boolean linenumbers;
	private CodeLanguage lang;
	/**
	 * Kept so every recreated viewer gets the same listeners again.
	 */
	private final List<ModifyListener> modifyListeners = new ArrayList<>();
	
	public CodeViewerWidget(Composite parent) {
		// Defaults: no wrapping, editable, line-number flag on, no language, wrap checkbox shown.
		this(parent, false, false, true, null, true);
	}
	
	public CodeViewerWidget(Composite parent, boolean wrap, boolean readonly, boolean linenumbers, CodeLanguage lang) {
		this(parent, wrap, readonly, linenumbers, lang, true);
	}
	
	public CodeViewerWidget(Composite parent, boolean wrap, boolean readonly, boolean linenumbers, CodeLanguage lang, boolean showWrapControl) {
		super(parent, SWT.NONE);
		this.wrapped = wrap;
		this.readonly = readonly;
		this.linenumbers = linenumbers;
		this.lang = lang;
	
		this.container = new RfeFillingComposite(this);
		createControls(container, showWrapControl);
	}
	
	private void createControls(Composite container, boolean showWrapControl) {
		// Removes the old viewer and checkbox before creating replacements.
		Utils.disposeChildren(container);
		
		txtText = new CodeViewer(container, readonly, wrapped, lang);
		
		// The layout data spans 2 columns.
		txtText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		// On the first build the text is still null, which CodeViewer turns into an empty
		// document.
		txtText.setText(lang, text);
		for(ModifyListener listener : modifyListeners)
			txtText.addModifyListener(listener);
		
		if(showWrapControl) {
			btnWrapText = new Button(container, SWT.CHECK);		
			btnWrapText.setText("Wrap Text");
			btnWrapText.setSelection(wrapped);
			btnWrapText.addSelectionListener(new RfeSelectionAdapter() {
				@Override
				public void rfeWidgetSelected(SelectionEvent e) {		
					toggleWrapping();
					// toggleWrapping has replaced btnWrapText with a new checkbox, so this sets
					// the state of the new one.
					btnWrapText.setSelection(wrapped);						
				}	
			});
		}
		
		// Error coloring is applied again, because the new viewer starts with default colors.
		if(errorMode)
			txtText.setForegroundError();
			
		// Without a full relayout, the newly created children would not be sized inside the
		// container.
		container.layout(true, true);
	}

	protected void toggleWrapping() {
		this.wrapped = !wrapped;
		// The current text, including user edits, is captured before the viewer is disposed.
		this.text = txtText.getText();
		// Passes true, since this is only reached from the checkbox, which must be recreated.
		createControls(this.container, true);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Passes a null language, which also clears any syntax coloring set earlier.
	 */
	public void setText(String text) {
		setText(null, text);		
	}
	
	public CodeViewerWidget setText(CodeLanguage language, String text) {
		this.lang = language;
		this.text = text;
		txtText.setText(language, text);
		return this;
	}
	
	/**
	 * Turning error mode off does not reset the color of the current viewer; it only stops a later
	 * rebuild from applying it again.
	 */
	public void setError(boolean errorMode) {
		this.errorMode = errorMode;
		if(errorMode)
			txtText.setForegroundError();
	}
	
	public String getText() {
		// Reads the live viewer rather than the cached text, so unsaved edits are included.
		return txtText.getText();
	}
	
	public void addModifyListener(ModifyListener modifyListener) {
		modifyListeners.add(modifyListener);
		txtText.addModifyListener(modifyListener);
	}
	
	public Control getControl() {
		return txtText.getControl();
	}
	
	@Override
	public void setBackground(Color color) {
		if(txtText != null)
			txtText.getControl();
	}

}
