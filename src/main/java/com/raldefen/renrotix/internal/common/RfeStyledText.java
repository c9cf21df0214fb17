/*
 * Serves as an append-only coloured log. Each append adds one line in its own foreground colour
 * and records a StyleRange for it. After replacing the text, it reapplies every recorded range and
 * scrolls to the end. clear resets both the text and the ranges so they stay in step.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class RfeStyledText extends StyledText {

    /**
     * Holds one range per appended chunk, in text order. setText drops all styling, so this list
     * is the only record used to restore the colours.
     */
    private List<StyleRange> styleRanges = new ArrayList<StyleRange>();

    public RfeStyledText(Composite parent, int style) {
        super(parent, style);

        setLayoutData(Utils.newGridDataFilling());

        setBackground(UIResources.getColorWidgetBg());
        setFont(Utils.getEditorTextFont());
    }

    public RfeStyledText appendDarkRed(String text) {
        return appendText(text, UIResources.getColorRed());
    }

    public RfeStyledText appendDarkBlue(String text) {
        return appendText(text, UIResources.getColorDarkBlue());
    }

    public RfeStyledText appendDarkGreen(String text) {
        return appendText(text, UIResources.getColorDarkGreen());
    }

    public RfeStyledText appendDarkYellow(String text) {
        return appendText(text, UIResources.getColorDarkYellow());
    }

    public RfeStyledText appendDarkMagenta(String text) {
        return appendText(text, UIResources.getColorDarkMagenta());
    }

    public RfeStyledText appendBlack(String text) {
        return appendText(text, UIResources.getColorBlackFg());
    }

    @Override
    protected void checkSubclass() {
        // Allow subclassing of the SWT widget
    }

    public RfeStyledText appendText(String text, Color color) {
        if (isDisposed())
            return this;
        // Only a non-blank widget gets a newline prefix, so the first line has none. For example,
        // with "ab" shown, appending "cd" gives "\ncd", a range with start 2 and length 3, and the
        // text "ab\ncd".
        text = Dtils.isBlank(getText()) ? text : ("\n" + text);
        int oldLength = getText().length();
        StyleRange styleRange = new StyleRange();
        styleRange.start = oldLength;
        styleRange.length = text.length();
        styleRange.foreground = color;
        styleRanges.add(styleRange);
        setText(getText() + Dtils.emptyIfNull(text));
        // The full list is reapplied because the setText just before it cleared the styles of
        // earlier chunks.
        setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
        scrollToBottom();
        return this;
    }

    public void clear() {
        setText("");
        styleRanges.clear();
    }

    public void scrollToBottom() {
        setSelection(getText().length(), getText().length());
    }

    public void scrollToTop() {
        setSelection(0, 0);
    }

}
