/*
 * Rebuilds each configured data source as its concrete Salesforce, file or Google Sheet subtype
 * using the JSON mapper's transform. It then copies the common settings over and initialises the
 * source with the network configuration, so callers receive ready-to-use sources.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.dataloader.common.model.DataSource;
import com.raldefen.dataloader.dao.csv.FileDataSource;
import com.raldefen.dataloader.dao.gsheet.model.GsheetDataSource;
import com.raldefen.dataloader.dao.sfdc.model.SfdcDataSource;

import java.util.List;
import java.util.stream.Collectors;

public class DataSourceBuilder {

	private JsonMapper jsonMapper = JsonMapper.INSTANCE;

	/**
	 * Salesforce sources also get the run monitor. When no subtype matches, the BusinessException
	 * thrown here is caught by this same method and rethrown with the source type and name. Only
	 * BusinessException is wrapped; other exceptions from transform or init propagate unchanged.
	 */
	public DataSource build(RunMonitor monitor, NetworkConfig network, DataSource oldDs) {
		try {
			DataSource newDs = null;

			if(oldDs.isSfdc()) {
				newDs = jsonMapper.transform(oldDs, SfdcDataSource.class).setRunProgressMonitor(monitor);
			} else if(oldDs.isFile()) {
				newDs = jsonMapper.transform(oldDs, FileDataSource.class);
			} else if(oldDs.isGsheet()) {
				newDs = jsonMapper.transform(oldDs, GsheetDataSource.class);
			}
			if(newDs == null) {
				throw new BusinessException("Unsupported Dataload Source type " + oldDs.getType());
			}
			// These settings are set explicitly from the old source after the transform, and
			// init(network) runs last so that it sees them.
			newDs.setType(oldDs.getType());
			newDs.setName(oldDs.getName());
			newDs.setPath(oldDs.getPath());
			newDs.setMode(oldDs.getMode());
			newDs.setProperties(oldDs.getProperties());
			newDs.init(network);

			return newDs;
		} catch(BusinessException e) {
			throw new BusinessException("Error initializing datasource [" + oldDs.getType() + ":"
					+ oldDs.getName() + "]. Error [" + e.getMessage() + "]", e);
		}
	}

	/**
	 * Sources are built one by one in list order, and the first failure aborts the whole list.
	 */
	public List<DataSource> build(RunMonitor monitor, NetworkConfig network,
			List<DataSource> dsConfigs) {
		return dsConfigs.stream().map(ds -> build(monitor, network, ds)).collect(Collectors.toList());
	}

}
