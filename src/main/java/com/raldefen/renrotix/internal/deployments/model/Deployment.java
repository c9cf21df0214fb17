/*
 * Models a saved deployment job: where it reads from and deploys to, and the components to
 * retrieve, upsert and delete before or after. It also holds the options and notification
 * settings, a folder group, a frozen flag, and bookkeeping about the last run. Most members are
 * chainable accessors over these fields; the only ones with logic are the folder fallback, the
 * copy in deepClone, the delete-only check and the source check. No setter other than setUpdatedAt
 * changes updatedAt, so callers that edit a job must set that field themselves.
 */
package com.raldefen.renrotix.internal.deployments.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.utils.Utils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class Deployment extends DeploymentBase {
	public static final String DEFAULT_FOLDER = "Default";
	private String notes;
	/**
	 * group begins as DEFAULT_FOLDER, but setGroup accepts any value, so getGroup can later return
	 * null or blank.
	 */
	private String group = DEFAULT_FOLDER;
	/**
	 * A new job is a deploy unless setType says otherwise.
	 */
	private DeploymentType type = DeploymentType.deploy;
	private String source;
	private String target;
	private String sourceBranch;
	/**
	 * All four component lists start empty, and their getters return the live lists, so adding to
	 * a returned list changes this job directly.
	 */
	private List<MetadataResource> retrieveComponents = new ArrayList<>();
	private List<MetadataResource> upsertComponents = new ArrayList<>();
	private List<MetadataResource> preDeleteComponents = new ArrayList<>();
	private List<MetadataResource> postDeleteComponents = new ArrayList<>();	
	private RetrieveOptions retrieveOptions;
	private DeployOptions deployOptions;
	private DataloadNotifications notificationSettings;
	private boolean frozen;
	private ZonedDateTime frozenAt;

	/**
	 * Both stamps read the clock at construction, each in its own call, so they can differ
	 * slightly; deepClone resets both on a copy.
	 */
	private ZonedDateTime createdAt = ZonedDateTime.now();
	private ZonedDateTime updatedAt = ZonedDateTime.now();
	private ZonedDateTime lastRunAt;
	private DeploymentStatus lastRunStatus;
	private DeploymentRunOperation lastRunOperation;
	private String lastRunStatusLabel;
	private String lastRunMessage;

	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public Deployment setCreatedAt(ZonedDateTime createdAt) {
		this.createdAt = createdAt;
		return this;
	}

	public DeploymentType getType() {
		return type;
	}

	public Deployment setType(DeploymentType type) {
		this.type = type;
		return this;
	}

	public String getSource() {
		return source;
	}

	public Deployment setSource(String from) {
		this.source = from;
		return this;
	}

	public String getTarget() {
		return target;
	}

	public Deployment setTarget(String to) {
		this.target = to;
		return this;
	}

	public List<MetadataResource> getUpsertComponents() {
		return upsertComponents;
	}

	public Deployment setUpsertComponents(List<MetadataResource> components) {
		this.upsertComponents = components;
		return this;
	}

	public RetrieveOptions getRetrieveOptions() {
		return retrieveOptions;
	}

	public Deployment setRetrieveOptions(RetrieveOptions retrieveOptions) {
		this.retrieveOptions = retrieveOptions;
		return this;
	}

	public DeployOptions getDeployOptions() {
		return deployOptions;
	}

	public Deployment setDeployOptions(DeployOptions deployOptions) {
		this.deployOptions = deployOptions;
		return this;
	}

	public String getGroup() {
		return group;
	}

	/**
	 * Unlike getGroup, the value comes from Dtils.firstNotBlank, with group as the first candidate
	 * and DEFAULT_FOLDER as the second.
	 */
	public String getFolderOrDefault() {
		return Dtils.firstNotBlank(group, DEFAULT_FOLDER);
	}

	public Deployment setGroup(String folder) {
		this.group = folder;
		return this;
	}

	public ZonedDateTime getUpdatedAt() {
		return updatedAt;
	}

	public Deployment setUpdatedAt(ZonedDateTime updatedAt) {
		this.updatedAt = updatedAt;
		return this;
	}

	public ZonedDateTime getLastRunAt() {
		return lastRunAt;
	}

	public Deployment setLastRunAt(ZonedDateTime lastRunAt) {
		this.lastRunAt = lastRunAt;
		return this;
	}

	public DeploymentStatus getLastRunStatus() {
		return lastRunStatus;
	}

	public Deployment setLastRunStatus(DeploymentStatus lastRunStatus) {
		this.lastRunStatus = lastRunStatus;
		return this;
	}

	public List<MetadataResource> getPreDeleteComponents() {
		return preDeleteComponents;
	}

	public Deployment setPreDeleteComponents(List<MetadataResource> deleteResources) {
		this.preDeleteComponents = deleteResources;
		return this;
	}

	/**
	 * Copies the whole job through JsonMapper and then turns the copy into a new job. The copy
	 * gets fresh created and updated times, a new id built from DEPLOYMENT_PREFIX, the name with "
	 * Copy" appended, and no last run time, status or label. Other fields, lastRunMessage and
	 * lastRunOperation among them, stay as the JSON copy holds them.
	 */
	public Deployment deepClone() {
		Deployment newJob = JsonMapper.INSTANCE.deepClone(this);
		newJob.setCreatedAt(ZonedDateTime.now());
		newJob.setUpdatedAt(ZonedDateTime.now());
		newJob.setId(Utils.generateId(DeploymentConsts.DEPLOYMENT_PREFIX));
		// A job named "Nightly" yields "Nightly Copy"; a null name yields "null Copy" through
		// string concatenation.
		newJob.setName(getName() + " Copy");
		newJob.setLastRunAt(null);
		newJob.setLastRunStatus(null);
		newJob.setLastRunStatusLabel(null);
		return newJob;
	}

	/**
	 * Only upsertComponents decides this: a job with no upserts returns true even when both delete
	 * lists are empty as well.
	 */
	public boolean isDeleteOnly() {
		return upsertComponents.isEmpty();
	}

	public List<MetadataResource> getPostDeleteComponents() {
		return postDeleteComponents;
	}

	public Deployment setPostDeleteComponents(List<MetadataResource> postDeleteResources) {
		this.postDeleteComponents = postDeleteResources;
		return this;
	}

	public List<MetadataResource> getRetrieveComponents() {
		return retrieveComponents;
	}

	public Deployment setRetrieveComponents(List<MetadataResource> components) {
		this.retrieveComponents = components;
		return this;
	}

	public String getLastRunMessage() {
		return lastRunMessage;
	}

	public Deployment setLastRunMessage(String lastRunMessage) {
		this.lastRunMessage = lastRunMessage;
		return this;
	}

	public String getLastRunStatusLabel() {
		return lastRunStatusLabel;
	}

	public Deployment setLastRunStatusLabel(String lastRunStatusLabel) {
		this.lastRunStatusLabel = lastRunStatusLabel;
		return this;
	}

	public String getNotes() {
		return notes;
	}

	public Deployment setNotes(String notes) {
		this.notes = notes;
		return this;
	}

	public DataloadNotifications getNotificationSettings() {
		return notificationSettings;
	}

	public Deployment setNotificationSettings(DataloadNotifications notificationSettings) {
		this.notificationSettings = notificationSettings;
		return this;
	}

	public DeploymentRunOperation getLastRunOperation() {
		return lastRunOperation;
	}

	public Deployment setLastRunOperation(DeploymentRunOperation lastRunOperation) {
		this.lastRunOperation = lastRunOperation;
		return this;
	}

	public String getSourceBranch() {
		return sourceBranch;
	}

	public Deployment setSourceBranch(String sourceBranch) {
		this.sourceBranch = sourceBranch;
		return this;
	}

	public boolean isFrozen() {
		return frozen;
	}

	public Deployment setFrozen(boolean frozen) {
		this.frozen = frozen;
		return this;
	}

	public ZonedDateTime getFrozenAt() {
		return frozenAt;
	}

	public Deployment setFrozenAt(ZonedDateTime frozenAt) {
		this.frozenAt = frozenAt;
		return this;
	}

	/**
	 * A null source returns false without calling Url.isSfdc; otherwise the result is whatever
	 * Url.isSfdc reports for it.
	 */
	public boolean isSourceSfdc() {
		
		if( source != null && Url.isSfdc(source)) {
			return true;
		}
		
		return false;
	}
}
