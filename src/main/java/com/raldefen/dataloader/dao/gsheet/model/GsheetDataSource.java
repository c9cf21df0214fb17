/*
 * Marks itself as a gsheet data source at construction; init stores the given network
 * configuration, runs validate and returns the same instance so the call can be chained.
 */
package com.raldefen.dataloader.dao.gsheet.model;

import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.dataloader.common.model.DataSource;
import com.raldefen.dataloader.common.model.DataSourceType;

public class GsheetDataSource extends DataSource {

	private NetworkConfig networkConfig;

	@Override
	public boolean isInitialized() {
		return false;
	}

	public GsheetDataSource() {
		setType(DataSourceType.gsheet);
	}

	@Override
	public DataSource init(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
		validate();
		return this;
	}

	private void validate() {
		
	}
	

}
