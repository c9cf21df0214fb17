package com.raldefen.common.sfdc.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Binary field content: a file name and folder, and the bytes when they have been loaded.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileContent {
	private String name;
	private String folder;
	private byte[] bytes;

	@Override
	public String toString() {
		return name;
	}
}
