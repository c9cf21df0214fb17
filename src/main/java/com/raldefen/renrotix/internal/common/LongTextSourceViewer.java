/*
 * Wraps a JFace SourceViewer and its StyledText in a composite that fills its parent. Constructor
 * flags become style bits for the viewer: scrolling always, plus border, wrap and read-only on
 * request. When line numbers are enabled they are drawn as text bullets. Text is trimmed on the
 * way in and on the way out, and empty text reads back as null. Syntax colouring looks up a styler
 * by type name in a shared static map. The colour, font, focus, enable and listener methods all
 * forward to the inner text widget.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.styles.LongTextSyler;
import com.raldefen.renrotix.internal.common.styles.XmlStyler;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class LongTextSourceViewer extends Composite {

	private SourceViewer viewer;
	private boolean wrap;
	private StyledText styledText;
	private boolean readonly;
	private boolean linenumbers;
	private boolean border;

	/**
	 * Shared by all instances and keyed by syntax name; "xml" is the only entry.
	 */
	private static Map<String, LongTextSyler> stylers = Dtils.mapOf("xml", new XmlStyler());

	@Override
	protected void checkSubclass() {
	}

	public LongTextSourceViewer(Composite parent) {
		this(parent, false, false, true, true);
	}

	public LongTextSourceViewer(Composite parent, boolean wrap) {
		this(parent, wrap, false, true, true);
	}

	public LongTextSourceViewer(Composite parent, boolean wrap, boolean readonly, boolean linenumbers) {
		this(parent, wrap, readonly, linenumbers, true);
	}

	public LongTextSourceViewer(Composite parent, boolean wrap, boolean readonly, boolean linenumbers, boolean border) {
		this(parent, wrap, readonly, linenumbers, border, null);
	}

	public LongTextSourceViewer(Composite parent, boolean wrap, boolean readonly, boolean linenumbers, boolean border,
			String text) {
		// The composite's own border depends on the linenumbers flag; the border flag applies only
		// to the viewer, in createContents.
		super(parent, linenumbers ? SWT.BORDER : 0);

		this.wrap = wrap;
		this.readonly = readonly;
		this.linenumbers = linenumbers;
		this.border = border;

		setLayout(Utils.newGridLayout(1, 0, 0));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		createContents();
		setText(text);
	}

	private void createContents() {

		CompositeRuler ruler = new CompositeRuler(2);
		LineNumberRulerColumn lnrc = new LineNumberRulerColumn();
		ruler.addDecorator(0, lnrc);

		int style = SWT.V_SCROLL | SWT.H_SCROLL;
		if (border) {
			style = style | SWT.BORDER;
		}
		if (wrap) {
			style = style | SWT.WRAP;
		}
		if (readonly) {
			style = style | SWT.READ_ONLY;
		}

		// Any earlier viewer control is disposed first, so a repeated call does not leave two
		// viewers; on the first call viewer is null.
		if (viewer != null) {
			Utils.dispose(viewer.getControl());
		}
		viewer = new RfeSourceViewer(this, null, null, false, style);
		styledText = viewer.getTextWidget();

		Utils.isDarkMode();
		styledText.setAlwaysShowScrollBars(false);

		styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		styledText.setFont(Utils.getDialogTextFont());

		viewer.showAnnotations(true);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Gives the widget an empty document until the constructor calls setText.
		viewer.setDocument(new Document(""));

		viewer.getTextWidget().setFont(Utils.getDialogTextFont());

		if (linenumbers) {
			addLineNumbers();
		}
	}

	private void addLineNumbers() {

		// Line numbers are drawn as right-aligned text bullets at the start of each line
		styledText.addLineStyleListener(event -> {
			StyleRange styleRange = new StyleRange();
			styleRange.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
			int maxLine = styledText.getLineCount();
			int bulletLength = Integer.toString(maxLine).length();
			// The width grows with the number of digits in the line count. For 120 lines
			// bulletLength is 3, and with a 16 px line height the width is (3+1)*16/2 = 32 px.
			int bulletWidth = (bulletLength + 1) * styledText.getLineHeight() / 2;
			styleRange.metrics = new GlyphMetrics(0, 0, bulletWidth);
			event.bullet = new Bullet(ST.BULLET_TEXT, styleRange);
			int bulletLine = styledText.getLineAtOffset(event.lineOffset) + 1;
			event.bullet.text = String.format("%" + String.valueOf(bulletLength) + "s", bulletLine);
		});

		// Adding or removing a line changes the numbers on every later line and can change the
		// bullet width, so the whole widget is repainted after each edit.
		styledText.addModifyListener(e -> styledText.redraw());
	}

	public void addModifyListener(ModifyListener modifyListener) {
		viewer.getTextWidget().addModifyListener(modifyListener);
	}

	public void setText(String value) {
		// A null value becomes an empty document, and leading and trailing whitespace is dropped.
		viewer.setDocument(new Document(Dtils.emptyIfNull(value).trim()));
	}

	public String getText() {
		// Whitespace-only content reads back as null, not as an empty string.
		return Dtils.nullIfEmpty(viewer.getTextWidget().getText().trim());
	}

	@Override
	public void setForeground(Color color) {
		if (viewer != null && viewer.getTextWidget() != null) {
			viewer.getTextWidget().setForeground(color);
		}
	}

	@Override
	public void setBackground(Color color) {
		if (viewer != null && viewer.getTextWidget() != null) {
			viewer.getTextWidget().setBackground(color);
		}
	}

	@Override
	public void setFont(Font font) {
		if (viewer != null && viewer.getTextWidget() != null) {
			viewer.getTextWidget().setFont(font);
		}
	}

	@Override
	public boolean setFocus() {
		if (viewer != null && viewer.getTextWidget() != null) {
			viewer.getTextWidget().setFocus();
		}
		// Returns true whether or not the inner widget actually took focus.
		return true;
	}

	public void setSyntax(String type) {

		// type must be a key of stylers, currently only "xml"; any other value leaves styler null.
		// Ranges are computed from the trimmed text.
		LongTextSyler styler = stylers.get(type);
		List<StyleRange> ranges = styler.getStyleRanges(getText());
		styledText.setStyleRanges(ranges.toArray(new StyleRange[ranges.size()]));
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		styledText.addFocusListener(listener);
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		styledText.addMouseListener(listener);
	}

	public void setEnabled(boolean enabled) {
		styledText.setEnabled(enabled);
	}
}
