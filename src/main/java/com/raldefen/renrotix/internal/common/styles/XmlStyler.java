/*
 * Highlights XML text for SWT: getStyleRanges passes the text to XmlRegionAnalyzer, and
 * computeStyleRanges turns each resulting region into one StyleRange.
 */
package com.raldefen.renrotix.internal.common.styles;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;

public class XmlStyler implements LongTextSyler {

	@Override
	public List<StyleRange> getStyleRanges(String text) {
		List<XmlRegion> regions = new XmlRegionAnalyzer().analyzeXml(text);
		return computeStyleRanges(regions);
	}

	public static List<StyleRange> computeStyleRanges(List<XmlRegion> regions) {
		var styleRanges = new ArrayList<StyleRange>();

		for (var xr : regions) {
			var sr = new StyleRange();
			// Markup is bold green and attributes are dark red; other region types keep default
			// styling but still add a range.
			switch (xr.getXmlRegionType()) {
			case MARKUP:
				sr.foreground = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);
				sr.fontStyle = SWT.BOLD;
				break;
			case ATTRIBUTE:
				sr.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED);
				break;
			default:
				break;

			}
			sr.start = xr.getStart();
			// A region with start 5 and end 9 yields length 4.
			sr.length = xr.getEnd() - xr.getStart();

			styleRanges.add(sr);
		}
		return styleRanges;
	}

}
