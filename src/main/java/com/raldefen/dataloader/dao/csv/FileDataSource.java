/*
 * A DataSource whose type is set to file when it is constructed.
 */
package com.raldefen.dataloader.dao.csv;

import com.raldefen.dataloader.common.model.DataSource;
import com.raldefen.dataloader.common.model.DataSourceType;

/**
 * Data source of type file
 */
public class FileDataSource extends DataSource {
	public FileDataSource() {
		this.setType(DataSourceType.file);
	}
}
