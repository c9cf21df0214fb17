package com.raldefen.renrotix.internal.common.styles;

/**
 * One span of XML text, start inclusive and end exclusive, with the kind of content it holds.
 */
public class XmlRegion {

	public enum XmlRegionType {
		INSTRUCTION, COMMENT, CDATA, MARKUP, ATTRIBUTE, MARKUP_VALUE, ATTRIBUTE_VALUE, WHITESPACE, UNEXPECTED
	}

	private final XmlRegionType xmlRegionType;
	private final int start;
	private final int end;

	public XmlRegion(XmlRegionType xmlRegionType, int start, int end) {
		this.xmlRegionType = xmlRegionType;
		this.start = start;
		this.end = end;
	}

	public XmlRegionType getXmlRegionType() {
		return xmlRegionType;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return xmlRegionType + "[" + start + "," + end + ")";
	}
}
