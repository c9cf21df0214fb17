package com.raldefen.renrotix.internal.restexp;

import com.raldefen.renrotix.internal.restclient.model.HttpMethod;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Read-only combo of the HTTP methods a request can use (every HttpMethod but UNKNOWN), showing
 * the constant names so the text can go back through HttpMethod.valueOf. Starts on GET.
 */
public class ComboHttpMethod extends Combo {

	public ComboHttpMethod(Composite parent) {
		super(parent, SWT.READ_ONLY);
		setItems(Arrays.stream(HttpMethod.values()).filter(m -> m != HttpMethod.UNKNOWN).map(Enum::name)
				.toArray(String[]::new));
		setText(HttpMethod.GET.name());
	}

	@Override
	protected void checkSubclass() {
	}
}
