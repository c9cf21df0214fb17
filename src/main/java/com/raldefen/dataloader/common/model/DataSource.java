/*
 * Describes one configured data source: its type, name, path and mode. All four fields are
 * transient, so Java serialization skips them. Dataload fills the type and name from its map keys
 * when it hands a source out. In this class, init returns the same object, isInitialized reports
 * false and close does nothing.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.network.NetworkConfig;

public class DataSource extends VarProperties<DataSource> implements AutoCloseable {
	/**
	 * Not stored with the source itself; Dataload sets it from the outer key of its data source
	 * map.
	 */
	private transient DataSourceType type;
	private transient String name;
	private transient String path;
	private transient StepSourceMode mode;
	
	public DataSourceType getType() {
		return type;
	}

	public DataSource setType(DataSourceType type) {
		this.type = type;
		return this;
	}
	
	public String getName() {
		return name;
	}

	public DataSource setName(String name) {
		this.name = name;
		return this;
	}

	public boolean isSfdc() {
		if(type == DataSourceType.sfdc) return true;
		return false;
	}
	
	public boolean isFile() {
		if(type == DataSourceType.file) return true;
		return false;
	}
	
	public boolean isDb() {
		if(type == DataSourceType.db) return true;
		return false;
	}

	public boolean isS3() {
		if(type == DataSourceType.s3) return true;
		return false;
	}
	
	/**
	 * Builds "type:name", so a db source named main gives "db:main". File and gsheet sources
	 * return null.
	 */
	public String getUrl() {
		if(isSfdc()) {
			return DataSourceType.sfdc.toString() + ":" + name;
		}else if(isDb()) {
			return DataSourceType.db.toString() + ":" + name;
		}else if(isS3()) {
			return DataSourceType.s3.toString() + ":" + name;
		}
		return null;
	}

	public String getPath() {
		return path;
	}

	public DataSource setPath(String path) {
		this.path = path;
		return this;
	}

	public boolean isInitialized() {
		return false;
	}

	public DataSource init(NetworkConfig networkConfig) {
		return this;
	}

	@Override
	public void close() throws Exception {
	}

	public StepSourceMode getMode() {
		return mode;
	}

	public DataSource setMode(StepSourceMode mode) {
		this.mode = mode;
		return this;
	}

	public boolean isGsheet() {
		if(type == DataSourceType.gsheet) return true;
		return false;
	}

}
