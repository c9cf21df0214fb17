/*
 * Passes an in-memory string to an Eclipse text compare as a named element, encoding it as UTF-8
 * on each read and reporting UTF-8 as its charset, so the viewer decodes the same bytes back.
 */
package com.raldefen.renrotix.ui.compare;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.swt.graphics.Image;

/**
 * One side of a text compare whose content is a string in memory.
 */
public class StringCompareInput implements ITypedElement, IEncodedStreamContentAccessor {

	private final String name;
	private final String content;

	public StringCompareInput(String name, String content) {
		this.name = name;
		// Null content becomes empty text, so getContents never fails.
		this.content = content == null ? "" : content;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public String getType() {
		return ITypedElement.TEXT_TYPE;
	}

	@Override
	public InputStream getContents() {
		// A fresh stream on each call lets the compare read the content more than once.
		return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getCharset() {
		return StandardCharsets.UTF_8.name();
	}
}
