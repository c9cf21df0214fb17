package com.raldefen.dataloader.common.model;

/**
 * Salesforce API used to read or write records (read_api_type, write_api_type, api_type).
 */
public enum SfdcApiType {
	batch,
	bulk
}
