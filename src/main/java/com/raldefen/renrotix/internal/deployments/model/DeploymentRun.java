/*
 * Holds the record of one run: its own id, the owning deployment id, timing, status, cancel and
 * creator details, error details, counts per category and result objects. It also builds display
 * labels from that data. Setters return this so calls can be chained. The operation field drives
 * most labels, and initOperation fills it from the attached deployment's type when it is unset, so
 * label getters can change state on their first call. Equality and hashing use only id.
 */
package com.raldefen.renrotix.internal.deployments.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.utils.Utils;
import com.sforce.soap.metadata.DeployResult;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class DeploymentRun {
	
	/**
	 * Each new instance gets a freshly generated id with this prefix; setId replaces it, and
	 * equals and hashCode then follow the new value.
	 */
	private String id = Utils.generateId("deployment-run-");

	private String deploymentId;
	/**
	 * Defaults to the moment of construction, so a run built earlier than it starts keeps that
	 * time unless setStartTime is called.
	 */
	private ZonedDateTime startTime = ZonedDateTime.now();
	private ZonedDateTime endTime;

	/**
	 * New runs start as pending; isSuccess and getStatusLabel dereference this field, so it must
	 * not be set to null.
	 */
	private DeploymentStatus status = DeploymentStatus.pending;
	/**
	 * Stays null until it is set or until initOperation derives it; getOperation returns the raw
	 * value and may give null, while the label getters go through initOperation.
	 */
	private DeploymentRunOperation operation;
	
	private String warnings;
	private String sfdcDeploymentId;
	private String canceledBy;
	private String canceledByName;
	
	private String createdBy;
	private String createdByName;
	
	private String errorStatusCode;
	private String message;
	private String stage;
	private String stackTrace;
	
	/**
	 * Counts stay null until set; the label getters treat a null or zero total as not run and a
	 * null error count as 0.
	 */
	private Integer componentsTotalCount;
	private Integer componentsErrorsCount;
	private Integer componentsCompletedCount;
	private Integer testsTotalCount;
	private Integer testsErrorsCount;
	private Integer testsCompletedCount;
	
	/**
	 * Read by initOperation to derive the operation when none has been set.
	 */
	private Deployment deployment; 

	private DeployResult deployResult;

	
	private DeployDetails deployDetails;

	private Integer coveragesTotalCount;

	private Integer coveragesErrorsCount;

	/**
	 * Starts as an empty list; setMessages swaps in the caller's list, and getMessages hands out
	 * the live list.
	 */
	private List<Message> messages = new ArrayList<>();
	
	private String outputFolder;
	
	
	/**
	 * Marked transient, so Java serialization skips it.
	 */
	transient private Deployment deploymentCurrent; // for displaying current deployment info


	public Integer getComponentsTotalCount() {
		return componentsTotalCount;
	}

	public DeploymentRun setComponentsTotalCount(Integer resourcesTotalCount) {
		this.componentsTotalCount = resourcesTotalCount;
		return this;
	}

	public Integer getComponentsErrorsCount() {
		return componentsErrorsCount;
	}

	public DeploymentRun setComponentsErrorsCount(Integer resourcesErrorsCount) {
		this.componentsErrorsCount = resourcesErrorsCount;
		return this;
	}

	public Integer getComponentsCompletedCount() {
		return componentsCompletedCount;
	}

	public DeploymentRun setComponentsCompletedCount(Integer resourcesDeployedCount) {
		this.componentsCompletedCount = resourcesDeployedCount;
		return this;
	}

	public Integer getTestsTotalCount() {
		return testsTotalCount;
	}

	public DeploymentRun setTestsTotalCount(Integer testsTotalCount) {
		this.testsTotalCount = testsTotalCount;
		return this;
	}

	public Integer getTestsErrorsCount() {
		return testsErrorsCount;
	}

	public DeploymentRun setTestsErrorsCount(Integer testsErrorsCount) {
		this.testsErrorsCount = testsErrorsCount;
		return this;
	}

	public Integer getTestsCompletedCount() {
		return testsCompletedCount;
	}

	public DeploymentRun setTestsCompletedCount(Integer testsCompletedCount) {
		this.testsCompletedCount = testsCompletedCount;
		return this;
	}

	public DeploymentRun setId(String id) {
		this.id = id;
		return this;
	}
	
	public ZonedDateTime getStartTime() {
		return startTime;
	}

	public DeploymentRun setStartTime(ZonedDateTime executedAt) {
		this.startTime = executedAt;
		return this;
	}

	public String getDeploymentId() {
		return deploymentId;
	}

	public DeploymentRun setDeploymentId(String deployId) {
		this.deploymentId = deployId;
		return this;
	}
	
	public DeploymentStatus getStatus() {
		return status;
	}

	public DeploymentRun setStatus(DeploymentStatus status) {
		this.status = status;
		return this;
	}
	
	/**
	 * True only for completed and completed_with_errors, as decided by DeploymentStatus.isSuccess.
	 */
	public boolean isSuccess() {
		return status.isSuccess();
	}

	public ZonedDateTime getEndTime() {
		return endTime;
	}

	public DeploymentRun setEndTime(ZonedDateTime finishedAt) {
		this.endTime = finishedAt;
		return this;
	}

	public String getId() {
		return id;
	}
	
	public Deployment getDeploymentCurrent() {
		return deploymentCurrent;
	}

	public DeploymentRun setDeploymentCurrent(Deployment deployment) {
		this.deploymentCurrent = deployment;
		return this;
	}

	public String getWarnings() {
		return warnings;
	}

	public DeploymentRun setWarnings(String warnings) {
		this.warnings = warnings;
		return this;
	}

	public String getSfdcDeploymentId() {
		return sfdcDeploymentId;
	}

	public DeploymentRun setSfdcDeploymentId(String sfdcDeploymentId) {
		this.sfdcDeploymentId = sfdcDeploymentId;
		return this;
	}

	public String getCanceledBy() {
		return canceledBy;
	}

	public DeploymentRun setCanceledBy(String cancelledBy) {
		this.canceledBy = cancelledBy;
		return this;
	}

	public String getCanceledByName() {
		return canceledByName;
	}

	public DeploymentRun setCanceledByName(String cancelledByName) {
		this.canceledByName = cancelledByName;
		return this;
	}

	public String getErrorStatusCode() {
		return errorStatusCode;
	}

	public DeploymentRun setErrorStatusCode(String errorStatusCode) {
		this.errorStatusCode = errorStatusCode;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public DeploymentRun setMessage(String errorMessage) {
		this.message = errorMessage;
		return this;
	}

	public String getCreatedBy() {
		return createdBy;
	}
	
	public DeploymentRun setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		return this;
	}

	public String getCreatedByName() {
		return createdByName;
	}
	
	public DeploymentRun setCreatedByName(String createdByName) {
		this.createdByName = createdByName;
		return this;
	}

	public String getStage() {
		return stage;
	}

	public DeploymentRun setStage(String stateDetails) {
		this.stage = stateDetails;
		return this;
	}



	public String getStackTrace() {
		return stackTrace;
	}

	public DeploymentRun setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
		return this;
	}
	

	public Deployment getDeployment() {
		return deployment;
	}

	public DeploymentRun setDeployment(Deployment deploymentUsed) {
		this.deployment = deploymentUsed;
		return this;
	}



	public DeployResult getDeployResult() {
		return deployResult;
	}

	public DeploymentRun setDeployResult(DeployResult deployResult) {
		this.deployResult = deployResult;
		return this;
	}

	public DeployDetails getDeployDetails() {
		return deployDetails;
	}

	public DeploymentRun setDeployDetails(DeployDetails deployDetails) {
		this.deployDetails = deployDetails;
		return this;
	}

	/**
	 * Hashes id alone to stay consistent with equals; a null id hashes to 31 (31 * 1 + 0).
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Two runs are equal when they have the same class and their ids are equal or both null; no
	 * other field is compared, so changing id while the run is held in a HashSet or as a map key
	 * would make it unreachable there.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeploymentRun other = (DeploymentRun) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getStatusLabel() {
		return this.getStatus().getLabel();
	}

	/**
	 * Calls initOperation first so that operation is non-null in the later branches, which test
	 * one operation at a time in order. Example: a run whose deployment has type deploy and no
	 * operation set gets operation deploy, fails the retrieve and validate tests and returns
	 * "Deploy".
	 */
	public String getActionLabel() {
		String action = "";
		if (this.initOperation().isRetrieve()) {
			action = "Retrieve";
		} else if (operation.isValidate()) {
			action = "Validate";
		} else if (operation.isValidate()) {
			action = "Validate";
		} else if (operation.isDeploy()) {
			action = "Deploy";
		} else if (operation.isQuickDeploy()) {
			action = "Quick Deploy";
		} else if (operation.isFreeze()) {
			action = "Freeze";
		}
		return action;
	}

	/**
	 * Fills operation lazily and only once: a retrieve-type deployment maps to retrieve, any other
	 * type to deploy, and the orElse fallback is retrieve. Because the result is stored, a later
	 * change to the deployment's type has no effect unless setOperation(null) is called first.
	 */
	public DeploymentRunOperation initOperation() {
		if (operation == null) {
			// derive from the deployment type, falling back to retrieve when it is unavailable
			operation = Dtils.tryOf(() -> getDeployment().getType().isRetrieve() ? DeploymentRunOperation.retrieve
					: DeploymentRunOperation.deploy).orElse(DeploymentRunOperation.retrieve);
		}
		return operation;
	}

	/**
	 * A null or zero total yields "Not Retrieved" or "Not Deployed", chosen by the operation.
	 * Otherwise only the error count is defaulted, so total 10, completed 8 and errors null give
	 * "Total: 10, Success: 8, Errors: 0".
	 */
	public String getComponentsLabel() {
		if (getComponentsTotalCount() == null || getComponentsTotalCount() == 0) {
			return (initOperation().isRetrieve() ? "Not Retrieved" : "Not Deployed");
		}

		return new StringBuilder().append("Total: ").append(getComponentsTotalCount()).append(", Success: ")
				.append(getComponentsCompletedCount()).append(", Errors: ")
				.append(Dtils.firstNotNull(getComponentsErrorsCount(), 0)).toString();
	}

	/**
	 * Retrieve runs return null rather than text, so callers must handle it. Other runs use the
	 * same format as components, e.g. total 5, completed 4 and errors 1 give "Total: 5, Success:
	 * 4, Errors: 1".
	 */
	public String getTestsLabel() {
		if (initOperation().isRetrieve()) {
			return null;
		}
		if (getTestsTotalCount() == null || getTestsTotalCount() == 0) {
			return "Not Run";
		}

		return new StringBuilder().append("Total: ").append(getTestsTotalCount()).append(", Success: ")
				.append(getTestsCompletedCount()).append(", Errors: ").append(Dtils.firstNotNull(getTestsErrorsCount(), 0))
				.toString();
	}

	/**
	 * Also returns null for retrieve runs. It reads the total only to decide whether coverage was
	 * calculated and then shows just the error count, so total 20 with 3 errors gives "3
	 * Failures".
	 */
	public String getCoverageLabel() {
		if (initOperation().isRetrieve()) {
			return null;
		}
		if (coveragesTotalCount == null || coveragesTotalCount == 0) {
			return "Not Calculated";
		}
		
		return new StringBuilder().append(Dtils.firstNotNull(getCoveragesErrorsCount(), 0)).append(" Failures").toString();
	}

	public Integer getCoveragesErrorsCount() {
		return coveragesErrorsCount;
	}
	
	public DeploymentRun setCoveragesErrorsCount(Integer coverageWarnings) {
		this.coveragesErrorsCount = coverageWarnings;
		return this;
	}
	
	public Integer getCoveragesTotalCount() {
		return coveragesTotalCount;
	}

	public DeploymentRun setCoveragesTotalCount(Integer coverageTotal) {
		this.coveragesTotalCount = coverageTotal;
		return this;
	}
	
	public List<Message> getMessages() {
		return messages;
	}
	
	public DeploymentRun setMessages(List<Message> messages) {
		this.messages = messages;
		return this;
	}


	public DeploymentRunOperation getOperation() {
		return operation;
	}

	public DeploymentRun setOperation(DeploymentRunOperation runType) {
		this.operation = runType;
		return this;
	}

	public String getOutputFolder() {
		return outputFolder;
	}

	public DeploymentRun setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
		return this;
	}

}
