/*
 * Defines one data load: its name, settings, ordered steps, network config, notifications and data
 * sources grouped by type key and then by name. @JsonMerge makes Jackson merge incoming data into
 * the existing collections and notifications instead of replacing them. The lookup methods fill
 * each DataSource's transient type and name from the map keys. Equality and hashing depend on id
 * alone.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.network.NetworkConfig;
import com.fasterxml.jackson.annotation.JsonMerge;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dataload {
	private String id;
	private String name;
	private DataloadSettings settings = new DataloadSettings();
	/**
	 * Set when the object is constructed; a value present during deserialization replaces it.
	 */
	private ZonedDateTime created_at = ZonedDateTime.now();
	private ZonedDateTime last_run_at;
	private int run_counts;
	/**
	 * The outer key is a DataSourceType constant name and the inner key is the source name.
	 */
	@JsonMerge
	private Map<String, Map<String, DataSource>> dataSources  = new HashMap<>();
	@JsonMerge
	private List<DataloadStep> steps = new ArrayList<>();
	private NetworkConfig network;
	@JsonMerge
	private DataloadNotifications notifications;

	/**
	 * Runtime variables kept in memory only, excluded from Java serialization.
	 */
	private transient Map<String, String> vars = new HashMap<>();
	
	public Dataload() {		
	}
	
	public String getId() {
		return id;
	}
	public Dataload setId(String id) {
		this.id = id;
		return this;
	}
	public String getName() {
		return name;
	}
	public Dataload setName(String name) {
		this.name = name;
		return this;
	}
	public ZonedDateTime getCreated_at() {
		return created_at;
	}
	public Dataload setCreated_at(ZonedDateTime created_at) {
		this.created_at = created_at;
		return this;
	}
	public ZonedDateTime getLast_run_at() {
		return last_run_at;
	}
	public Dataload setLast_run_at(ZonedDateTime last_run_at) {
		this.last_run_at = last_run_at;
		return this;
	}
	
	public List<DataloadStep> getSteps() {
		return steps;
	}

	public Dataload setSteps(List<DataloadStep> steps) {
		this.steps = steps;
		return this;
	}
	
	public Map<String, Map<String, DataSource>>  getDataSources() {
		return dataSources;
	}

	public Dataload setDataSources(Map<String, Map<String, DataSource>>  dataSources) {
		this.dataSources = dataSources;
		return this;
	}

	public List<DataSource> getDataSources(DataSourceType type) {
		List<DataSource> sources = new ArrayList<>();
		// A null map yields an empty list instead of throwing.
		if(dataSources == null) return sources;
		dataSources.forEach((key, value) -> {
			// A null type selects every source; otherwise the outer key is matched to the type
			// name ignoring case.
			if(type == null || key.equalsIgnoreCase(type.toString())) {
				value.forEach((key2, value2) -> {
					// Each returned source is updated in place with the type and name taken from
					// its keys.
					value2.setType(DataSourceType.valueOf(key));
					value2.setName(key2);
					sources.add(value2);
				});
			}
		});
		return sources;
	}

	public List<DataSource> getAllDataSources() {
		return getDataSources(null);
	}

	public void setDataSource(DataSource ds) {
		// The source's type and name must already be set. An existing source with the same name
		// under that type is replaced.
		Map<String, DataSource> dataSourcesByName = dataSources.get(ds.getType().toString());
		if(dataSourcesByName == null) {
			dataSourcesByName = new HashMap<>();
			dataSources.put(ds.getType().toString(), dataSourcesByName);
		}
		dataSourcesByName.put(ds.getName(), ds);
	}
	
	/**
	 * Any exception counts as absent, including the BusinessException for an unknown source and a
	 * NullPointerException from a null type.
	 */
	public boolean isDataSourceExists(DataSourceType type, String name) {
		try {
			getDataSource(type, name);
			return true;
		}catch(Exception e) {
			return false;
		}
	}

	public DataSource getDataSource(DataSourceType type, String name) {
		DataSource dataSource = null;
		// Exact-case key lookup, unlike the case-insensitive filter in getDataSources.
		Map<String, DataSource> dsByName = dataSources.get(type.toString());
		if(dsByName != null) dataSource = dsByName.get(name);
		if(dataSource == null) {
			throw new BusinessException("Datasource [" + type + ":" + name + "] is not defined");
		}
		dataSource.setType(type);
		dataSource.setName(name);
		return dataSource;
	}

	/**
	 * Lowercases the whole key, so type db with name Main gives "db-main".
	 */
	protected String getDsKey(DataSourceType type, String name) {
		return (type.toString() + "-" + name).toLowerCase();
	}

	public Map<String, String> getVars() {
		return vars;
	}

	public Dataload setVars(Map<String, String> vars) {
		this.vars = vars;
		return this;
	}

	/**
	 * Each step's index is set to its position in the list. Indices are assigned only here, so
	 * call this again after adding or reordering steps.
	 */
	public void fillStepIndices() {
		for(int i = 0; i< steps.size(); i++) {
			steps.get(i).setIndex(i);
		}
	}

	@Override
	public int hashCode() {
		// Hashes id alone, matching equals, so two loads whose ids are both null are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Dataload other = (Dataload) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		}
		else if (!id.equals(other.id))
			return false;
		return true;
	}

	public NetworkConfig getNetwork() {
		return network;
	}

	public Dataload setNetwork(NetworkConfig network) {
		this.network = network;
		return this;
	}

	public int getRun_counts() {
		return run_counts;
	}

	public Dataload setRun_counts(int run_counts) {
		this.run_counts = run_counts;
		return this;
	}

	public DataloadSettings getSettings() {
		return settings;
	}

	public Dataload setSettings(DataloadSettings settings) {
		this.settings = settings;
		return this;
	}

	public DataloadNotifications getNotifications() {
		return notifications;
	}

	public Dataload setNotifications(DataloadNotifications notifications) {
		this.notifications = notifications;
		return this;
	}

	/**
	 * Appends without setting the step's index; fillStepIndices assigns it.
	 */
	public Dataload addStep(DataloadStep step) {
		steps.add(step);
		return this;
	}
}
