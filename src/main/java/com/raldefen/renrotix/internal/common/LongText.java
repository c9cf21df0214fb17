package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Multi-line text box: a composite around a StyledText, optionally wrapped, read-only, bordered and
 * with line numbers in the left margin. Null text is shown as empty.
 */
public class LongText extends Composite {

	private StyledText styledText;

	public LongText(Composite parent) {
		this(parent, false, false, true, true);
	}

	public LongText(Composite parent, boolean wrap) {
		this(parent, wrap, false, true, true);
	}

	public LongText(Composite parent, boolean wrap, boolean readonly, boolean linenumbers) {
		this(parent, wrap, readonly, linenumbers, true);
	}

	public LongText(Composite parent, boolean wrap, boolean readonly, boolean linenumbers, boolean border) {
		this(parent, wrap, readonly, linenumbers, border, null);
	}

	public LongText(Composite parent, boolean wrap, boolean readonly, boolean linenumbers, boolean border,
			String text) {
		super(parent, SWT.NONE);
		setLayout(Utils.newGridLayout(1, 0, 0));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		int style = SWT.MULTI | SWT.V_SCROLL | (wrap ? SWT.WRAP : SWT.H_SCROLL);
		if (border) {
			style |= SWT.BORDER;
		}
		if (readonly) {
			style |= SWT.READ_ONLY;
		}
		styledText = new StyledText(this, style);
		styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		styledText.setFont(Utils.getDialogTextFont());
		styledText.setAlwaysShowScrollBars(false);
		styledText.setMargins(3, 2, 3, 2);
		styledText.addKeyListener(KeyListener.keyPressedAdapter(e -> {
			// StyledText has no select-all binding of its own
			if ((e.stateMask & SWT.MOD1) != 0 && e.keyCode == 'a') {
				styledText.selectAll();
			}
		}));

		if (linenumbers) {
			addLineNumbers();
		}
		setText(text);
	}

	@Override
	protected void checkSubclass() {
	}

	/**
	 * Numbers are right-aligned text bullets sized to the digit count of the last line.
	 */
	private void addLineNumbers() {
		styledText.addLineStyleListener(event -> {
			StyleRange styleRange = new StyleRange();
			styleRange.foreground = getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
			int digits = Integer.toString(styledText.getLineCount()).length();
			styleRange.metrics = new GlyphMetrics(0, 0, (digits + 1) * styledText.getLineHeight() / 2);
			event.bullet = new Bullet(ST.BULLET_TEXT, styleRange);
			int line = styledText.getLineAtOffset(event.lineOffset) + 1;
			event.bullet.text = String.format("%" + digits + "s", line);
		});
		// The margin width depends on the line count, so all lines are repainted after an edit.
		styledText.addModifyListener(e -> styledText.redraw());
	}

	public void setText(String text) {
		styledText.setText(Dtils.emptyIfNull(text));
	}

	/**
	 * Never null; an empty box gives "".
	 */
	public String getText() {
		return styledText.getText();
	}

	public void addModifyListener(ModifyListener listener) {
		styledText.addModifyListener(listener);
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		styledText.addFocusListener(listener);
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		styledText.addMouseListener(listener);
	}

	// Styling may be applied (e.g. by a theme) before the text widget exists.
	@Override
	public void setForeground(Color color) {
		if (styledText != null) {
			styledText.setForeground(color);
		}
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		if (styledText != null) {
			styledText.setBackground(color);
		}
	}

	@Override
	public void setFont(Font font) {
		if (styledText != null) {
			styledText.setFont(font);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		styledText.setEnabled(enabled);
	}

	@Override
	public boolean setFocus() {
		return styledText.setFocus();
	}
}
