package com.raldefen.dataloader;

import com.raldefen.dataloader.executor.DataloadExecutor;
import com.raldefen.dataloader.model.DataloadConfig;

/**
 * Main entry point for the dataloader program
 */
public class DataloaderApp {
	public void execute(DataloadConfig config) {
		// The executor comes from the shared builder cache, so repeated runs reuse one instance.
		DataloaderBuilder.instance.DataloadExecutor().execute(config);
	}
}
