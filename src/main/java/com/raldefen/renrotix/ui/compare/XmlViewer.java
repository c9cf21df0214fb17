package com.raldefen.renrotix.ui.compare;

import com.raldefen.renrotix.internal.common.styles.XmlStyler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * Text compare viewer that colours XML markup in each side.
 */
public class XmlViewer extends TextMergeViewer {

	public XmlViewer(Composite parent, CompareConfiguration config) {
		super(parent, config);
	}

	@Override
	public String getTitle() {
		return "XML Compare";
	}

	@Override
	protected void configureTextViewer(TextViewer textViewer) {
		StyledText text = textViewer.getTextWidget();
		// Ranges of the whole text, computed once per content and dropped on every change.
		AtomicReference<List<StyleRange>> ranges = new AtomicReference<>();
		AtomicReference<Object> rangesContent = new AtomicReference<>();
		text.addListener(SWT.Modify, e -> ranges.set(null));
		text.addLineStyleListener(event -> {
			if (ranges.get() == null || rangesContent.get() != text.getContent()) {
				rangesContent.set(text.getContent());
				ranges.set(new XmlStyler().getStyleRanges(text.getText()).stream()
						.filter(r -> r.length > 0 && (r.foreground != null || r.fontStyle != SWT.NORMAL))
						.collect(Collectors.toList()));
			}
			event.styles = lineStyles(ranges.get(), event.lineOffset, event.lineText.length());
		});
	}

	/**
	 * The ranges overlapping the line, cut to it. Ranges are in text order and do not overlap, so
	 * the first one reaching the line is found by binary search.
	 */
	private static StyleRange[] lineStyles(List<StyleRange> ranges, int lineStart, int lineLength) {
		int lineEnd = lineStart + lineLength;
		int low = 0;
		int high = ranges.size();
		while (low < high) {
			int mid = (low + high) >>> 1;
			StyleRange r = ranges.get(mid);
			if (r.start + r.length <= lineStart) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		List<StyleRange> styles = new ArrayList<>();
		for (int i = low; i < ranges.size() && ranges.get(i).start < lineEnd; i++) {
			StyleRange style = (StyleRange) ranges.get(i).clone();
			style.start = Math.max(style.start, lineStart);
			style.length = Math.min(ranges.get(i).start + ranges.get(i).length, lineEnd) - style.start;
			styles.add(style);
		}
		return styles.toArray(new StyleRange[0]);
	}
}
