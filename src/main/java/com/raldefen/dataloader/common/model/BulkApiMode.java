package com.raldefen.dataloader.common.model;

/**
 * Concurrency mode of Bulk API jobs (bulk_api_processing_mode).
 */
public enum BulkApiMode {
	serial,
	parallel
}
