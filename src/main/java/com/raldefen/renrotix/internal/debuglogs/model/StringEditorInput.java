package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.renrotix.internal.common.BaseEditorInput;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Read-only text held in memory, so text editors can show content that has no file. Each input is
 * distinct, so every page opened with one gets its own document.
 */
public class StringEditorInput extends BaseEditorInput implements IStorageEditorInput {

	private final String inputString;

	public StringEditorInput(String inputString) {
		this.inputString = inputString == null ? "" : inputString;
	}

	public String getInputString() {
		return inputString;
	}

	@Override
	public String getName() {
		return "Text";
	}

	@Override
	public IStorage getStorage() {
		// The charset is given so the bytes are decoded as written, whatever the platform default.
		return new IEncodedStorage() {
			@Override
			public String getCharset() {
				return StandardCharsets.UTF_8.name();
			}

			@Override
			public InputStream getContents() {
				return new ByteArrayInputStream(inputString.getBytes(StandardCharsets.UTF_8));
			}

			@Override
			public IPath getFullPath() {
				return null;
			}

			@Override
			public String getName() {
				return StringEditorInput.this.getName();
			}

			@Override
			public boolean isReadOnly() {
				return true;
			}

			@Override
			public <T> T getAdapter(Class<T> adapter) {
				return null;
			}
		};
	}
}
