package com.raldefen.common.sfdc.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A message reported by a metadata operation about one file.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class MetadataMessage {
	private String operation;
	private String fileName;
	private String message;

	@Override
	public String toString() {
		return operation + " " + fileName + ": " + message;
	}
}
