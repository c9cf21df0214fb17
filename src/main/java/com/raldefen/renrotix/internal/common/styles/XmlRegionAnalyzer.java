package com.raldefen.renrotix.internal.common.styles;

import com.raldefen.renrotix.internal.common.styles.XmlRegion.XmlRegionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits XML text into consecutive regions: tag names (MARKUP), attribute names and quoted values,
 * text between tags, comments, CDATA sections and processing instructions. The regions cover the
 * whole text in order; malformed input ends in an UNEXPECTED region instead of failing.
 */
public class XmlRegionAnalyzer {

	private String xml;
	private int pos;
	private List<XmlRegion> regions;

	public List<XmlRegion> analyzeXml(String text) {
		xml = text == null ? "" : text;
		pos = 0;
		regions = new ArrayList<>();

		while (pos < xml.length()) {
			if (xml.startsWith("<!--", pos)) {
				readUntil(XmlRegionType.COMMENT, "-->");
			} else if (xml.startsWith("<![CDATA[", pos)) {
				readUntil(XmlRegionType.CDATA, "]]>");
			} else if (xml.startsWith("<?", pos) || xml.startsWith("<!", pos)) {
				readUntil(XmlRegionType.INSTRUCTION, ">");
			} else if (xml.charAt(pos) == '<') {
				readTag();
			} else {
				readText();
			}
		}
		return regions;
	}

	private void add(XmlRegionType type, int start, int end) {
		if (end > start) {
			regions.add(new XmlRegion(type, start, end));
		}
	}

	/**
	 * An unterminated comment, CDATA or instruction runs to the end of the text.
	 */
	private void readUntil(XmlRegionType type, String terminator) {
		int end = xml.indexOf(terminator, pos);
		end = end < 0 ? xml.length() : end + terminator.length();
		add(type, pos, end);
		pos = end;
	}

	private void readText() {
		int start = pos;
		while (pos < xml.length() && xml.charAt(pos) != '<') {
			pos++;
		}
		add(isBlank(start, pos) ? XmlRegionType.WHITESPACE : XmlRegionType.MARKUP_VALUE, start, pos);
	}

	/**
	 * Reads "<name attr='value' ...>" or its closing and empty-element forms.
	 */
	private void readTag() {
		int start = pos;
		pos++; // '<'
		while (pos < xml.length() && !Character.isWhitespace(xml.charAt(pos)) && xml.charAt(pos) != '>'
				&& !xml.startsWith("/>", pos)) {
			pos++;
		}
		add(XmlRegionType.MARKUP, start, pos);

		while (pos < xml.length()) {
			char c = xml.charAt(pos);
			if (Character.isWhitespace(c)) {
				int ws = pos;
				while (pos < xml.length() && Character.isWhitespace(xml.charAt(pos))) {
					pos++;
				}
				add(XmlRegionType.WHITESPACE, ws, pos);
			} else if (c == '>' || xml.startsWith("/>", pos)) {
				int end = c == '>' ? pos + 1 : pos + 2;
				add(XmlRegionType.MARKUP, pos, end);
				pos = end;
				return;
			} else if (c == '"' || c == '\'') {
				int end = xml.indexOf(c, pos + 1);
				end = end < 0 ? xml.length() : end + 1;
				add(XmlRegionType.ATTRIBUTE_VALUE, pos, end);
				pos = end;
			} else if (c == '=') {
				add(XmlRegionType.MARKUP, pos, pos + 1);
				pos++;
			} else if (c == '<') {
				// A new tag starts before this one was closed.
				return;
			} else {
				int attr = pos;
				while (pos < xml.length() && "=>/<\"'".indexOf(xml.charAt(pos)) < 0
						&& !Character.isWhitespace(xml.charAt(pos))) {
					pos++;
				}
				if (pos == attr) {
					// A lone '/' not followed by '>'.
					add(XmlRegionType.UNEXPECTED, pos, pos + 1);
					pos++;
				} else {
					add(XmlRegionType.ATTRIBUTE, attr, pos);
				}
			}
		}
	}

	private boolean isBlank(int start, int end) {
		for (int i = start; i < end; i++) {
			if (!Character.isWhitespace(xml.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
