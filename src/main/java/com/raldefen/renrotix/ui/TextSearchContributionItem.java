/*
 * Toolbar contribution that wraps a TextSearch field in a plain composite, seeding the field's
 * hint message and initial text from constructor values. The consumer is handed straight to
 * TextSearch, and this class never calls it. The text can be replaced later through setText, which
 * also updates the live field.
 */
package com.raldefen.renrotix.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.TextSearch;

import java.util.function.Consumer;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TextSearchContributionItem extends ControlContribution {

	private TextSearch txtText;
	private Composite composite;
	private String text;
	private String placeholder;
	private Consumer<String> consumer;

	public TextSearchContributionItem(String id, String placeholder, String text, Consumer<String> consumer) {
		super(id);
		this.placeholder = placeholder;
		this.text = text;
		this.consumer = consumer;
	}

	@Override
	protected Control createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		txtText = new TextSearch(composite, consumer);
		txtText.setMessage(Dtils.emptyIfNull(placeholder));
		txtText.setText(Dtils.emptyIfNull(text));
		txtText.pack();
		return composite;
	}

	/**
	 * txtText exists only after createControl has run, so calling this earlier fails; the stored
	 * text also seeds the field if createControl runs afterwards.
	 */
	public void setText(String text) {
		this.text = text;
		txtText.setText(Dtils.emptyIfNull(text));
	}

	public String getText() {
		return txtText.getText();
	}
}
