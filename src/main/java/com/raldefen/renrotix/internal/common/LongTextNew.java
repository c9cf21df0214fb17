/*
 * Wraps one multi-line SWT Text in a one-column, zero-margin grid composite that fills its parent,
 * and forwards text, font, colour, focus, enabling and listener calls to that inner control. The
 * full constructor stores its flags first, builds the Text from them in createContents and only
 * then applies the starting text. Text is normalized at both ends: setText writes null as empty
 * and getText turns empty back into null, so a null passed in reads back as null. Focus, mouse and
 * modify listeners are attached to the inner Text, not to the composite.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.styles.LongTextSyler;
import com.raldefen.renrotix.internal.common.styles.XmlStyler;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Composite around a single Text. Null is stored as empty, and empty is returned as null.
 */
public class LongTextNew extends Composite {

	private Text textControl;
	private boolean wrap;
	private boolean readonly;
	private boolean linenumbers;
	private boolean border;

	/**
	 * Static, so one map is shared by every instance.
	 */
	private static Map<String, LongTextSyler> stylers = Dtils.mapOf("xml", new XmlStyler()); 

	/**
	 * Left empty so SWT allows this Composite subclass.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Defaults are no wrap, editable, line numbers on and border on, so the outer composite is
	 * bordered as well.
	 */
	public LongTextNew(Composite parent) {
		this(parent, false, false, true, true);
	}

	public LongTextNew(Composite parent, boolean wrap) {
		this(parent, wrap, false, true, true);
	}

	public LongTextNew(Composite parent, boolean wrap, boolean readonly, boolean linenumbers) {
		this(parent, wrap, readonly, linenumbers, true);
	}

	public LongTextNew(Composite parent, boolean wrap, boolean readonly, boolean linenumbers, boolean border) {
		this(parent, wrap, readonly, linenumbers, border, null);
	}

	public LongTextNew(Composite parent, boolean wrap, boolean readonly, boolean linenumbers, boolean border, String text) {
		// The outer composite gets SWT.BORDER when linenumbers is true, whatever border says.
		super(parent, linenumbers ? SWT.BORDER : 0);
		
		// These are set before createContents, which reads border, wrap and readonly to build the
		// style bits.
		this.wrap = wrap;
		this.readonly = readonly;
		this.linenumbers = linenumbers;
		this.border = border;

		setLayout(Utils.newGridLayout(1, 0, 0));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		setBackground(UIResources.getColorDarkBlue());
		createContents();
		// Must follow createContents because it writes to textControl.
		setText(text);
	}

	private void createContents() {

		// With wrap and border true and readonly false, the style becomes MULTI | V_SCROLL |
		// H_SCROLL | BORDER | WRAP.
		int style = SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL;
		if (border) {
			style = style | SWT.BORDER;
		}
		if (wrap) {
			style = style | SWT.WRAP;
		}
		if (readonly) {
			style = style | SWT.READ_ONLY;
		}

		textControl = new Text(this, style);
		
		
		// Outside dark mode the Text keeps its default background.
		if (Utils.isDarkMode()) {
			textControl.setBackground(UIResources.getColorWidgetBg());
		}
		textControl.setFont(Utils.getDialogTextFont());

		textControl.setSize(textControl.getSize().x + 1, textControl.getSize().y);
		textControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	private void addLineNumbers() {
	}

	public void addModifyListener(ModifyListener modifyListener) {
		textControl.addModifyListener(modifyListener);
	}

	public void setText(String value) {
		textControl.setText(Dtils.emptyIfNull(value));
	}

	/**
	 * Empty content comes back as null, never as an empty string.
	 */
	public String getText() {
		return Dtils.nullIfEmpty(textControl.getText());
	}

	@Override
	public void setForeground(Color color) {
		// Only the inner Text takes the colour; the composite keeps its own.
		textControl.setForeground(color);
	}

	@Override
	public void setFont(Font font) {
		textControl.setFont(font);
	}

	/**
	 * Focus goes to the inner Text, and this always reports true.
	 */
	@Override
	public boolean setFocus() {
		textControl.setFocus();

		return true;
	}

	public void setSyntax(String type) {
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		textControl.addFocusListener(listener);
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		textControl.addMouseListener(listener);
	}

	public void setEnabled(boolean enabled) {
		// The composite's own enabled state is left unchanged, because super.setEnabled is not
		// called.
		textControl.setEnabled(enabled);
	}
}
