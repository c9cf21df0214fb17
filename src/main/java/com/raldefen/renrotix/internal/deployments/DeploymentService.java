/*
 * Runs, tracks and stores deployment jobs that move metadata between orgs and file folders, and
 * turns the org's deploy and retrieve results into run records. The public run method checks the
 * job, then inside a Utils.runInJob callback sends it down one of three paths: freeze, retrieve,
 * or deploy (validate, deploy or quick deploy). Each path creates a run through the content
 * service, updates it from progress callbacks, records any error on it, and ends with finishRun,
 * which saves the run and copies its outcome onto the job. Deploys build a package folder under
 * the run directory from retrieved, file-based or frozen metadata and zip it for the target
 * connection. All job, run and folder storage goes through the shared DeploymentContentService
 * instance.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.internal.MetadataCopier;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.internal.SfdcFileConn;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.DeployTransformation;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.common.widgets.RfeMessageAction;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.RetrieveResult;
import com.raldefen.renrotix.internal.deployments.model.DeployResultComponent;
import com.raldefen.renrotix.internal.deployments.model.DeployResultCoverage;
import com.raldefen.renrotix.internal.deployments.model.DeployResultTest;
import com.raldefen.renrotix.internal.deployments.model.Deployment;
import com.raldefen.renrotix.internal.deployments.model.DeploymentBase;
import com.raldefen.renrotix.internal.deployments.model.DeploymentOptions;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.renrotix.internal.deployments.model.DeploymentStatus;
import com.raldefen.renrotix.internal.deployments.model.DeploymentType;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.GitService;
import com.sforce.soap.metadata.CodeCoverageResult;
import com.sforce.soap.metadata.CodeCoverageWarning;
import com.sforce.soap.metadata.CodeLocation;
import com.sforce.soap.metadata.DeployDetails;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployStatus;
import com.sforce.soap.metadata.RunTestFailure;
import com.sforce.soap.metadata.RunTestSuccess;
import com.sforce.soap.metadata.RunTestsResult;
import com.vityuk.ginger.repackaged.guava.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.lib.Ref;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentService {
	
	private static final Logger logger = LoggerFactory.getLogger(DeploymentService.class);
	
	/**
	 * Shared instance; the class keeps no per-call state, so every caller can use this one.
	 */
	public static final DeploymentService instance = new DeploymentService();
	
	/**
	 * Owns all reads and writes of jobs, runs and their folders; every status change in this class
	 * is persisted through it.
	 */
	private DeploymentContentService contentService = DeploymentContentService.instance;
	/**
	 * Copies the selected components out of a retrieved or source folder and applies the job's
	 * transformations.
	 */
	private MetadataCopier metadataCopier = new MetadataCopier();

	/**
	 * Used only to check out and pull a branch when the deploy source is a folder that is a git
	 * repository.
	 */
	private GitService gitService = GitService.instance;
	
	/**
	 * Re-attaches to deploys still open on the org, such as after a restart. Each run that is not
	 * finished and already has an org deployment id gets its own monitoring job; runs with a blank
	 * id never reached the org and are skipped.
	 */
	public void monitorPendingJobs() {
		for(Deployment job : contentService.getDeployments()) {
			for(DeploymentRun run : contentService.getRuns(job)) {
				if(!run.getStatus().isFinished() && Dtils.isNotBlank(run.getSfdcDeploymentId()) ) {
					Utils.runInJob("Monitoring Deployment " + job.getName(), monitor -> monitorRun(run, monitor));
				}
			}
		}
	}
	
	private void monitorRun(DeploymentRun run, IProgressMonitor monitor) {
		// Reloads the job by id, so finishRun records the last-run summary on the stored job
		// rather than on the copy the run holds.
		Deployment job = contentService.getDeployment(run.getDeployment().getId());
		try {
			Connection conn = ConnectionService.INSTANCE.getConnectionByName(Url.getSfdcName(job.getTarget()));
			// The callback persists each intermediate result (save = true), and the final result
			// is processed once more so the last state is stored even if no callback saw it.
			DeployResult finalResult = conn.getMetadataHandler().monitorDeployCall(run.getSfdcDeploymentId(), 
					result -> processDeployResult(run, result, true, true), 5000, true, monitor);
			processDeployResult(run, finalResult, true, true);
		} catch (Throwable e) {
			logger.error("Error executing deployment of "+ job.getName() + " from " + job.getSource() + " to " + job.getTarget(), e);
			handleRunError(run, e);
		}
		// Runs whether monitoring succeeded or failed, so the run always gets an end time and the
		// stage "Finished".
		finishRun(job, run);
	}
	
	/**
	 * Same as the next overload with default DeploymentOptions.
	 */
	public void run(Deployment job, DeploymentRun inputRun, DeploymentRunOperation runType, 
			Consumer<DeploymentRun> finishedRunConsumer)  {
		run(job, inputRun, runType, 
				finishedRunConsumer, new DeploymentOptions());
	}
	
	public void run(Deployment job, DeploymentRun inputRun, DeploymentRunOperation runType, 
			Consumer<DeploymentRun> finishedRunConsumer, DeploymentOptions options)  {
		
		// Checks happen before the job is handed to Utils.runInJob, so an invalid job throws a
		// BusinessException straight to the caller and no run record is created.
		ensureJobValidForExecution(job);
		
		// A retrieve-type job rejects every other operation, freeze included; deploy-type jobs may
		// still use retrieve or freeze.
		if(job.getType() == DeploymentType.retrieve && runType != DeploymentRunOperation.retrieve) {
			throw new BusinessException("Job ["+ job.getName() + "] supports only Retrieve Operation");
		}
		
		// This label only names the job. Its checks run in a different order from the dispatch
		// below, which tests freeze before retrieve.
		String status = null;
		if(runType.isRetrieve()) {
			status = "Retrieving Deployment...";
		} else if(runType.isValidate()) {
			status = "Validating Deployment...";
		} else if(runType.isQuickDeploy()) {
			status = "Quick Deploying Deployment...";
		} else if(runType.isFreeze()) {
			status = "Freezing Metadata...";
		} else {
			status = "Deploying Deployment...";
		}
		
		// The consumer receives the finished run whether it succeeded, failed or was canceled,
		// because each path records errors on the run instead of throwing. Exceptions raised
		// before a run exists, or after it is finished, still escape the callback.
		Utils.runInJob(status, monitor -> {
			DeploymentRun finishedRun = null;
			if(runType.isFreeze()) {
				finishedRun = freeze(job, monitor);
			} else if(runType.isRetrieve()) {
				finishedRun = retrieve(job, runType, monitor);
			} else {
				finishedRun = deploy(job, inputRun, runType, options, monitor);
			}
			if(finishedRunConsumer != null)
				finishedRunConsumer.accept(finishedRun);
		});
	}

	
	/**
	 * Throws a BusinessException describing the first problem found. A retrieve job needs retrieve
	 * components; a deploy job needs at least one upsert, pre-delete or post-delete component.
	 */
	public void ensureJobValidForExecution(Deployment job) {
		if(job.getType().isRetrieve() && job.getRetrieveComponents().isEmpty()) {
			throw new BusinessException("The deployment job doesn't have any Components specified which to be retrieved. " +
					"Please Edit the Deployment to add Components and try again.");
		}
		if(job.getType().isDeploy()) {
			if(job.getUpsertComponents().isEmpty() && job.getPreDeleteComponents().isEmpty() 
					&& job.getPostDeleteComponents().isEmpty()) {
				throw new BusinessException("The deployment job doesn't have any Components specified which to be deployed/deleted. " +
						"Please Edit the Deployment to add Components and try again.");
			}
			// Only the first standard transformation is checked. When it is profilespermsets_only,
			// at least one upsert component must be a profile or permission set.
			if(!job.getDeployOptions().getStandardTransformations().isEmpty() && job.getDeployOptions().getStandardTransformations().get(0) == DeployTransformation.profilespermsets_only) {
				boolean profilePermsetsFound = job.getUpsertComponents().stream().filter(comp -> comp.isProfileOrPermset()).findAny().isPresent();
				if(!profilePermsetsFound) {
					throw new BusinessException("Deployment is configured as Profiles/Permsets Only deployment but doesn't have any Profiles or Permsets. " +
							"Please add one or more Profile/Permsets or change the Deployment Options to remove the [Profiles/Permsets Only] transformation.");
				}
			}
		}
	}

	/**
	 * Create deployment directory structure and returns deployment metadata file bytes
	 * @param job
	 * @param run
	 * @param connSource
	 * @param options
	 * @param monitor
	 * @return
	 */
	private byte[] createDeploymentPackage(Deployment job, DeploymentRun run, SfdcConn connSource, 
			DeploymentOptions options, IProgressMonitor monitor) {
		// All deploy files for this run go under its own run directory, so separate runs never
		// share a package folder.
		File runDir = contentService.getRunDir(run);;
		
		File metadataRetrieveDir = null;
		File metadataDeployDir = new File(runDir, "metadata-deploy");
		
		//if job is Frozen, we don't need to retrieve anything. Just copy the frozen folder
		if(job.isFrozen()) {
			metadataRetrieveDir = getFreezeDir(job);
		} else if(!job.getUpsertComponents().isEmpty()) {
			if(connSource instanceof Connection) {
				// The stage is saved before the retrieve starts, so the run shows what it is
				// waiting on while the retrieve runs.
				run.setStage("Retrieving files from " + Url.getSfdcName(job.getSource()));
				contentService.updateRun(run);
				metadataRetrieveDir = new File(runDir, "metadata-retrieve");
				
				RetrieveResult result = ((Connection)connSource).getMetadataHandler().retrieve(job.getUpsertComponents(), metadataRetrieveDir, null, monitor);
				if(!result.isSuccess()) {
					throw new BusinessException("Retrieving metadata from " + connSource.getName() + " failed. " + result.getMessage());
				}
			} else {
				metadataRetrieveDir = ((SfdcFileConn)connSource).getDir();
			}
		}
		
		//Create package.xml in output dir - add components to create new file and/or replace existing package.xml
		MetadataUtils.createPackageFile(metadataDeployDir, job.getUpsertComponents());
		
		if(!job.getPreDeleteComponents().isEmpty()) {
			//Create pre-delete package file in output dir
			MetadataUtils.createPreDeletePackageFile(metadataDeployDir, job.getPreDeleteComponents());
		}
		
		if(!job.getPostDeleteComponents().isEmpty()) {
			//Create delete package file in output dir for post-delete components
			MetadataUtils.createPostDeletePackageFile(metadataDeployDir, job.getPostDeleteComponents());
		}
		
		//Copy components from from retrieved folder to dest folder
		if(!job.getUpsertComponents().isEmpty())
			copyMetadataComponents(run, metadataRetrieveDir, metadataDeployDir);
		
		
		//Prompt user to optionally change the deployment contents if required
		if(options.promptForChanges) {
			// AtomicBoolean gives the dialog callbacks a mutable flag they can set from inside the
			// lambdas. It starts false, so any way the dialog ends without Continue counts as a
			// cancel.
			AtomicBoolean confirmed = new AtomicBoolean();
			Utils.syncCall(() -> {
				RfeMessageAction actionCancel = new RfeMessageAction("Cancel", (val) -> {confirmed.set(false); return true;});
				// Returns false, unlike Cancel and Continue, and leaves the flag unchanged.
				RfeMessageAction actionOpenDir = new RfeMessageAction("Open Deployment Dir", (val) -> {Utils.openFolder(metadataDeployDir); return false;});
				RfeMessageAction actionOk = new RfeMessageAction("Continue", (val) -> {confirmed.set(true); return true;}, true);
				
				Utils.showInfo("Make deployment changes", "Metadata has been retrieved and saved to deployment folder at " 
						+ metadataDeployDir + " \n\nYou can click on 'Open Deployment Dir' to open the folder and make any necessary changes. "
						+ "Once you are ready, click 'Continue' to continue with the deployment or click 'Cancel' to abort the operation."
						, Dtils.listOf(actionCancel, actionOpenDir, actionOk));
				return confirmed;
			});
			if(!confirmed.get()) {
				// UserCanceledException is mapped by handleRunError to a canceled status, not an
				// error.
				throw new UserCanceledException("User canceled the deployment ");
			}
		}
		
		//create zip bytes from dir
		return MetadataUtils.createPackageZipBytes(metadataDeployDir);
	}

	/**
	 * Copy metadata from source to destination dir
	 * @param run
	 * @param metadataRetrieveDir
	 * @param metadataDeployDir
	 */
	private void copyMetadataComponents(DeploymentRun run, File metadataRetrieveDir, File metadataDeployDir) {
			// Components come from the job stored on the run, not from a job passed in, so
			// run.getDeployment() must be set.
			metadataCopier.copyMetadataComponents(metadataRetrieveDir, metadataDeployDir, run.getDeployment().getUpsertComponents());

			//Apply the necessary fixes to the fetched & copied content
			metadataCopier.applyTransformations(metadataDeployDir, run.getDeployment().getDeployOptions().getStandardTransformations());
	}
	
	
	
	/**
	 * Fetch the deployment details and returns deployment run result
	 * 
	 * @param conn - connection to query
	 * @param deploymentId - deployment to fetch
	 * @return deployment result
	 */
	public DeploymentRun getDeploymentDetails(Connection conn, String deploymentId, IProgressMonitor monitor) {
		
		// Connects first, because the details call needs a live session.
		conn.ensureConnected();
		
		com.sforce.soap.metadata.DeployResult result = conn.getMetadataHandler().getDeployDetails(deploymentId);
		
		// Parsed without saving; the returned run is a view of a deployment on the org and is not
		// stored as a run of any job.
		DeploymentRun run = parseDeployResult(new DeployResult(result));
		
		// A check-only result was a validation, anything else a real deploy.
		if(result.isCheckOnly()) {
			run.setOperation(DeploymentRunOperation.validate);
		} else {
			run.setOperation(DeploymentRunOperation.deploy);
		}
		
		run.setSfdcDeploymentId(deploymentId);
		run.setStartTime(TypeUtils.toDateTime(result.getCreatedDate()));
		// The last-modified date is used as the end time only for finished deployments; a running
		// one keeps no end time.
		if(run.getStatus().isFinished()) {
			run.setEndTime(TypeUtils.toDateTime(result.getLastModifiedDate()));
		}
		return run;
	}
	
	
	/**
	 * Builds a new, unsaved run with full details from one deploy result.
	 */
	public DeploymentRun parseDeployResult(DeployResult deployResult) {
		DeploymentRun run = new DeploymentRun();
		
		processDeployResult(run, deployResult, true, false);
		
		return run;
	}
	
	/**
	 * Extract the result from SFDC deploy result into run object
	 * @param deployResult
	 */
	private void processDeployResult(DeploymentRun run, DeployResult deployResult, boolean parseDetails, boolean save) {
		com.sforce.soap.metadata.DeployResult result = deployResult.getResult();
		
		run.setDeployResult(result);
		run.setWarnings(deployResult.getWarningDetails());
		run.setSfdcDeploymentId(result.getId());
		run.setErrorStatusCode(result.getErrorStatusCode() == null ? null : result.getErrorStatusCode().name());
		run.setMessage(result.getErrorMessage());
		run.setComponentsCompletedCount(result.getNumberComponentsDeployed());
		run.setComponentsErrorsCount(result.getNumberComponentErrors());
		run.setComponentsTotalCount(result.getNumberComponentsTotal());
		run.setTestsCompletedCount(result.getNumberTestsCompleted());
		run.setTestsErrorsCount(result.getNumberTestErrors());
		run.setTestsTotalCount(result.getNumberTestsTotal());
		run.setCanceledByName(result.getCanceledByName());
		run.setCanceledBy(result.getCanceledBy());
		run.setCreatedByName(result.getCreatedByName());
		run.setCreatedBy(result.getCreatedBy());
		// A blank state detail becomes "In Progress", so the stage is never empty while the deploy
		// runs.
		run.setStage(Dtils.firstNotBlank(result.getStateDetail(), "In Progress"));
		run.setStatus(getStatus(result.getStatus()));
		
		if(parseDetails) {
			DeployDetails details = result.getDetails();
			
			if(details != null) {
				com.raldefen.renrotix.internal.deployments.model.DeployDetails rdetails = new com.raldefen.renrotix.internal.deployments.model.DeployDetails();
				
				rdetails.setComponents(parseComponents(details));
				if(details.getRunTestResult() != null) {
					rdetails.setApexLogId(details.getRunTestResult().getApexLogId());
					rdetails.setTotalTestTime(details.getRunTestResult().getTotalTime());
					// Failed tests come first and passing tests are appended to the same list;
					// both parseTests methods return a new ArrayList, so addAll is safe.
					rdetails.setTests(parseTests(details.getRunTestResult().getFailures()));
					rdetails.getTests().addAll(parseTests(details.getRunTestResult().getSuccesses()));
					rdetails.setCoverages(parseCoverages(details.getRunTestResult()));
				}
				run.setDeployDetails(rdetails);
			}
			
			// A coverage entry counts as an error when it has a warning message. Only entries
			// created or updated from coverage warnings get a message.
			run.setCoveragesErrorsCount((int)run.getDeployDetails().getCoverages().stream().filter(cov -> Dtils.isNotBlank(cov.getMessage())).count());
			run.setCoveragesTotalCount(run.getDeployDetails().getCoverages().size());
		}
		
		
		// When a failed deploy has no message, a single component problem is used as the run
		// message. For example, one failed component whose problem mentions package.xml gives
		// "Payload Problem. " followed by that problem. With two or more components the message
		// stays blank.
		if(run.getStatus().isError() && Dtils.isBlank(run.getMessage()) && run.getDeployDetails() != null && !run.getDeployDetails().getComponents().isEmpty()) {
			if(run.getDeployDetails().getComponents().size() == 1) {
				String problem = run.getDeployDetails().getComponents().get(0).getProblem();
				if(problem != null && problem.contains("package.xml")) {
					run.setMessage("Payload Problem. " + problem);
				} else {
					run.setMessage(problem);
				}
			}
		}
		
		
		// Progress callbacks pass save = true so each update is visible while the deploy runs.
		if(save) 
			contentService.updateRun(run);
	}
	
	/**
	 * Merges per-class coverage and coverage warnings into one list sorted by name. A null test
	 * result gives an empty list.
	 */
	private List<DeployResultCoverage> parseCoverages(RunTestsResult testResult) {
		if(testResult == null)
			return new ArrayList<>();
		
		Map<String, DeployResultCoverage> coverages = new StringMap();
		
		if(testResult.getCodeCoverage() != null) {
			for(CodeCoverageResult cov : testResult.getCodeCoverage()) {
				DeployResultCoverage item = new DeployResultCoverage();
				item.setId(cov.getId());
				item.setName(cov.getName());
				item.setNamespace(cov.getNamespace());
				item.setLocationsNotCoveredCount(cov.getNumLocationsNotCovered());
				item.setLocationsTotalCount(cov.getNumLocations());
				
				item.setSoqls(parseCodeLocations(cov.getSoqlInfo()));
				item.setDmls(parseCodeLocations(cov.getDmlInfo()));
				
				// Coverage results are keyed by namespace plus name, and warnings below are
				// looked up by the same key.
				coverages.put(Dtils.emptyIfNull(item.getNamespace()) + item.getName(), item);
			}
		}
		
		if(testResult.getCodeCoverageWarnings() != null) {
			for(CodeCoverageWarning cov : testResult.getCodeCoverageWarnings()) {
				// Warnings without a name are skipped. A named warning with no coverage entry gets
				// a new, otherwise empty entry, so it still appears in the list.
				if(!Dtils.isBlank(cov.getName())) {
					String key = Dtils.emptyIfNull(cov.getNamespace()) + cov.getName();
					if(!coverages.containsKey(key)) {
						coverages.put(key, new DeployResultCoverage());
					}
					DeployResultCoverage item = coverages.get(key);
					// The warning overwrites id, name and namespace of an existing entry and adds
					// its message; counts and code locations from the coverage result are kept.
					item.setId(cov.getId());
					item.setName(cov.getName());
					item.setNamespace(cov.getNamespace());
					item.setMessage(cov.getMessage());
				}
			}
		}
		
		return coverages.values().stream().sorted(TypeUtils.compare(v -> v.getName())).collect(Collectors.toList());
	}
	
	/**
	 * Converts code locations one for one; a null array gives an empty list rather than null.
	 */
	private List<com.raldefen.renrotix.internal.deployments.model.CodeLocation> parseCodeLocations(CodeLocation[] mcodes){
		List<com.raldefen.renrotix.internal.deployments.model.CodeLocation> codes = new ArrayList<>();
		if(mcodes != null) {
			for(CodeLocation mcode : mcodes) {
				com.raldefen.renrotix.internal.deployments.model.CodeLocation code = new com.raldefen.renrotix.internal.deployments.model.CodeLocation();
				code.setColumn(mcode.getColumn());
				code.setExecutions(mcode.getNumExecutions());
				code.setLine(mcode.getLine());
				code.setTime(mcode.getTime());
				codes.add(code);
			}
			return codes;
		} 
		
		return codes;
	}
	
	/**
	 * Successes are listed before failures, in the order the result gives them.
	 */
	private List<DeployResultComponent> parseComponents(DeployDetails details){
		List<DeployResultComponent> comps = new ArrayList<>();
		
		parseComponents(details.getComponentSuccesses(), comps);
		parseComponents(details.getComponentFailures(), comps);
		
		return comps;
	}
	
	/**
	 * Maps failed tests with their message and stack trace and success = false; the namespace
	 * comes from the failure's package name.
	 */
	private List<DeployResultTest> parseTests(RunTestFailure[] mtests) {
		if(mtests == null || mtests.length == 0)
			return new ArrayList<>();
		
		List<DeployResultTest> tests = new ArrayList<>();
		
		for (RunTestFailure mtest : mtests) {
			DeployResultTest test = new DeployResultTest();
			test.setClassName(mtest.getName());
			test.setId(mtest.getId());
			test.setMessage(mtest.getMessage());
			test.setMethod(mtest.getMethodName());
			test.setNamespace(mtest.getPackageName());
			test.setSeeAllData(mtest.getSeeAllData());
			test.setStacktrace(mtest.getStackTrace());
			test.setSuccess(false);
			test.setTime(mtest.getTime());
			
			tests.add(test);
		}
		
		return tests;
	}
	
	/**
	 * Maps passing tests with success = true; unlike failures they have no message or stack trace,
	 * and the namespace comes from getNamespace.
	 */
	private List<DeployResultTest> parseTests(RunTestSuccess[] mtests) {
		if(mtests == null || mtests.length == 0)
			return new ArrayList<>();
		
		List<DeployResultTest> tests = new ArrayList<>();
		
		for (RunTestSuccess mtest : mtests) {
			DeployResultTest test = new DeployResultTest();
			test.setClassName(mtest.getName());
			test.setId(mtest.getId());
			test.setMethod(mtest.getMethodName());
			test.setNamespace(mtest.getNamespace());
			test.setSeeAllData(mtest.getSeeAllData());
			test.setSuccess(true);
			test.setTime(mtest.getTime());
			
			tests.add(test);
		}
		
		return tests;
	}

	private void parseComponents(DeployMessage[] compMsgs, List<DeployResultComponent> comps) {
		if(compMsgs == null || compMsgs.length == 0)
			return;
		
		for(DeployMessage msg : compMsgs) {
			// A successful package.xml entry is left out, while a failed package.xml entry is kept
			// so the manifest problem reaches the run. For example, a success for package.xml is
			// dropped, but a failure on package.xml is listed.
			if(!msg.getFileName().equals("package.xml") || !msg.getSuccess()) {
				DeployResultComponent comp = new DeployResultComponent();
				comp.setChanged(msg.getChanged());
				comp.setCreated(msg.getCreated());
				comp.setDeleted(msg.getDeleted());
				comp.setSuccess(msg.getSuccess());
				comp.setColumnNumber(msg.getColumnNumber());
				comp.setComponentType(msg.getComponentType());
				comp.setFileName(msg.getFileName());
				comp.setFullName(msg.getFullName());
				comp.setId(msg.getId());
				comp.setLineNumber(msg.getLineNumber());
				comp.setProblem(msg.getProblem());
				// The problem type is stored as its enum name, or null when the result has none.
				comp.setProblemType(msg.getProblemType() == null ? null : msg.getProblemType().name());
				
				comps.add(comp);
			}
		}
	}
	
	
	/**
	 * Get the deployment status from sfdc status
	 * @param status
	 * @return
	 */
	private DeploymentStatus getStatus(DeployStatus status) {
		// Any org status without a case here maps to unknown.
		switch (status) {
		case Pending:
			return DeploymentStatus.pending;
		case InProgress:
			return DeploymentStatus.in_progress;
		case Succeeded:
			return DeploymentStatus.completed;
		case SucceededPartial:
			return DeploymentStatus.completed_with_errors;
		case Failed:
			return DeploymentStatus.error;
		case Canceling:
			return DeploymentStatus.canceling;
		case Canceled:
			return DeploymentStatus.canceled;
		default:
			return DeploymentStatus.unknown;
		}
	}
	
	
	

	/**
	 * Initialize new run properties with start details
	 * @param job
	 * @param operation
	 * @return
	 */
	private DeploymentRun startNewRun(Deployment job, DeploymentRunOperation operation){
		// The content service creates the run for the job with the given operation; this class
		// never builds a stored run itself.
		return contentService.createRun(job, operation);
	}


	/**
	 * Set the run to finished and save properties to deployment run file and update deployment file.
	 * @param job
	 * @param run
	 */
	private void finishRun(Deployment job, DeploymentRun run) {
		// The run is saved before the job, so the run file already holds its final state when the
		// job's last-run summary is updated.
		run.setEndTime(ZonedDateTime.now());
		run.setStage("Finished");
		contentService.updateRun(run);
		
		// Copies the run's outcome onto the job, so job lists can show the last result without
		// loading runs.
		job.setLastRunMessage(run.getMessage());
		job.setLastRunStatus(run.getStatus());
		job.setLastRunStatusLabel(run.getStatusLabel());
		job.setLastRunOperation(run.getOperation());
		contentService.updateDeployment(job);
	}

	
	
	private DeploymentRun deploy(Deployment job, DeploymentRun inputRun, DeploymentRunOperation runType, 
			DeploymentOptions options,
			IProgressMonitor monitor) {
		
		// A quick deploy reuses an earlier run's org deployment id, so that run is required.
		if(runType.isQuickDeploy() && inputRun == null) {
			throw new BusinessException("Input run must be specified for quick deploy");
		}
		
		// Source and target are resolved before any run is created. If a connection is missing or
		// the checkout fails, the exception leaves this method and no run is recorded. The source
		// is null for delete-only jobs.
		SfdcConn connSource = getDeploySourceConnection(job);
		
		if(connSource instanceof SfdcFileConn && Dtils.isNotBlank(job.getSourceBranch())) {
			checkoutBranchIfNecessary(job, (SfdcFileConn)connSource);
		}
		
		Connection connTarget = getConfirmedConnection(new Url(job.getTarget()).getName());
		
		//1.Load job and init deployment run
		DeploymentRun run = startNewRun(job, runType);
		
		// The quick deploy id is copied onto the new run so executeQuickDeploy and later
		// monitoring work with it.
		if(runType.isQuickDeploy()) {
			run.setSfdcDeploymentId(inputRun.getSfdcDeploymentId());
		}
		
		try {
			if(runType.isQuickDeploy()) {
				executeQuickDeploy(job, run, connTarget, monitor);
			} else {
				executeDeploy(job, run, runType, connSource, connTarget, options, monitor);
			}
		} catch (Throwable e) {
			logger.error("Error executing operation "+ runType + " of "+ job.getName() + " from " + job.getSource() + " to " + job.getTarget(), e);
			handleRunError(run, e);
		}
		
		// Called on success, error and cancel alike, so every run created here ends finished and
		// saved.
		finishRun(job, run);
		
		//if deployment is successful, refresh the metadata lists of the deployed components
		if(run.getOperation().isDeploy() && run.isSuccess()) {
			clearDeployedTypeLists(run);
		}
		
		return run;
	}

	/**
	 * Does nothing when the folder is not a git repository.
	 */
	private void checkoutBranchIfNecessary(Deployment job, SfdcFileConn conn) {
		String gitUrl = conn.getDir().getAbsolutePath();
		if(gitService.isValidRepository(gitUrl)) {
			Ref ref = gitService.checkout(gitUrl, job.getSourceBranch());
			// Checks that the checkout landed on the branch by its ref name suffix. For example,
			// branch "release" passes with "refs/heads/release" and fails if the ref is still
			// "refs/heads/main".
			if(!ref.getName().endsWith("/" + job.getSourceBranch())) {
				throw new BusinessException("Could not checkout to branch " + job.getSourceBranch() + 
						" [current branch " + ref.getName() + "]. Make sure branch is available or directory is clean to checkout that branch.");
			}
			
			//Now pull and verify the conflicts
			gitService.pull(gitUrl);
			Status status = gitService.getStatus(gitUrl);
			if(!status.getConflicting().isEmpty()) {
				throw new BusinessException("There are conflicts when checked out to branch " + job.getSourceBranch() + ". Resolve the conflicts and try again.");
			}
		}
	}

	private void executeQuickDeploy(Deployment job, DeploymentRun run, Connection connTarget,
			IProgressMonitor monitor) {
		// The status is saved as in progress before the call, since no result arrives until the
		// first callback.
		run.setStatus(DeploymentStatus.in_progress);
		contentService.updateRun(run);
		// Resolves the target through the run's deployment id instead of using the connTarget
		// argument.
		Connection deployConnection = getDeployConnection(run);
		
		DeployResult deployResult = deployConnection.getMetadataHandler().quickDeploy(run.getSfdcDeploymentId(), 
				result -> processDeployResult(run, result, true, true), 
				monitor);
		
		// Not saved here; deploy saves the run through finishRun right after.
		processDeployResult(run, deployResult, true, false);
	}

	/**
	 * Execute actual deployment task to SFDC
	 * @param job
	 * @param run
	 * @param runType
	 * @param connSource
	 * @param connTarget
	 * @param options
	 * @param monitor
	 */
	private void executeDeploy(Deployment job, DeploymentRun run, DeploymentRunOperation runType,
			SfdcConn connSource, Connection connTarget, 
			DeploymentOptions options,
			IProgressMonitor monitor) {
		
		//2.Throw exception if frozen dir is empty
		if(job.isFrozen()) {
			File dir = getFreezeDir(job);
			// A frozen job is deployed only from a freeze folder that holds a package.xml, since
			// createDeploymentPackage takes its files from that folder without retrieving
			// anything.
			if(!dir.exists() || !new File(dir, "package.xml").exists()) {
				throw new BusinessException("Invalid frozen metadata and hence it cannot be used to "
						+ "validate/deploy. Please unfreeze and try to validate/deploy again.");
			}
		}
		
		//3.Create deployment package dir
		byte[] packageBytes = createDeploymentPackage(job, run, connSource, options, monitor);

		//4.Deploy package and process status updates through the callback
		DeployOptions deployOptions = JsonMapper.INSTANCE.deepClone(run.getDeployment().getDeployOptions()
				.setSinglePackage(true).setCheckOnly(runType.isValidate()));
		deployOptions.setMaxPollRequests(10_000);

		run.setStage("Starting Deployment to "  + Url.getSfdcName(job.getTarget()));
		contentService.updateRun(run);
		
		DeployResult deployResult = connTarget.getMetadataHandler().deploy(packageBytes, 
				deployOptions, 
				result -> processDeployResult(run, result, true, true), monitor);

		// The final result is not saved here; deploy calls finishRun next, which saves it.
		processDeployResult(run, deployResult, true, false);
	}

	private void clearDeployedTypeLists(DeploymentRun run) {
		// Collects upsert, pre-delete and post-delete components together, so deleted types are
		// refreshed as well as changed ones.
		Utils.runInJob("Refreshing Metadata List...", (monitor) -> {
			Connection conn = ConnectionService.INSTANCE.getConnectionByName(Url.getSfdcName(run.getDeployment().getTarget()));
			List<MetadataResource> comps = new ArrayList<>();
			comps.addAll(run.getDeployment().getUpsertComponents());
			comps.addAll(run.getDeployment().getPreDeleteComponents());
			comps.addAll(run.getDeployment().getPostDeleteComponents());
			conn.getMetadataWorkspaceHandler().getMetadataList(MetadataUtils.createMetadataListReqFromComponents(comps), true, false);
		});
		
	}
	
	private SfdcConn getDeploySourceConnection(Deployment job) {
		// Delete-only jobs have no source; callers must accept a null connection.
		if(job.isDeleteOnly())
			return null;
		
		Url url = new Url(job.getSource());
		
		if(url.isSfdc()) {
			// An org source has to exist and be connected, or a BusinessException is thrown.
			return getConfirmedConnection(url.getName());
		} else if(url.isFileDs()){
			return ConnectionService.INSTANCE.getSfdcFileConn(url.getName());
		} else {
			// Any source that is neither an org nor a file datasource is rejected.
			throw new UnsupportedOperationException("Datasource type " + url.getType() + " is not supported");
		}
	}


	/**
	 * Retrieve the metadata and copy it into the frozen folder
	 * @param job
	 * @param monitor
	 */
	private DeploymentRun freeze(Deployment job, IProgressMonitor monitor) {
		// Freezing reuses retrieve with the freeze operation, which retrieves into this run's
		// metadata-retrieve folder.
		DeploymentRun run = retrieve(job, DeploymentRunOperation.freeze, monitor);
		// An errored or canceled retrieve returns the run unchanged and leaves the freeze folder
		// and the job's frozen state as they were.
		if(run.getStatus().isError() || run.getStatus() == DeploymentStatus.canceled) {
			return run;
		}
		try {
			// The retrieve run is already finished and saved here, so a copy failure is thrown to
			// the caller and not recorded on the run. The original IOException is not attached to
			// the BusinessException.
			FileUtils.copyDirectory(new File(getRunDir(run), "metadata-retrieve"), getFreezeDir(job), true);
		} catch (IOException e) {
			throw new BusinessException("Exception while moving metadata from retrieve folder to frozen folder");
		}
		
		// The job is marked frozen only after the copy succeeds.
		contentService.freeze(job);
		return run;
	}
	
	
	
	/**
	 * Retrieve the job's metadata into the target folder
	 * @param job
	 * @param oper
	 * @param monitor
	 * @return
	 */
	private DeploymentRun retrieve(Deployment job, DeploymentRunOperation oper, IProgressMonitor monitor) {
		//1.Create run
		DeploymentRun run = startNewRun(job, oper);
		
		// Deploy-type jobs ignore their target here, since it is an org. A freeze writes into this
		// run's metadata-retrieve folder; any other retrieve without a target, such as a retrieve
		// on a deploy job, writes into the job's freeze folder.
		String target = job.getType().isDeploy() ? null : run.getDeployment().getTarget();
		if(Dtils.isBlank(target)) {
			if(oper.isFreeze()) {
				target = Url.getFileUrl(Dtils.normalizeFilePath(new File(getRunDir(run),  "metadata-retrieve").getAbsolutePath()));
			} else {
				target = Url.getFileUrl(Dtils.normalizeFilePath(contentService.getFreezeDir(job).getAbsolutePath()));
			}
		}
		try {
			File dir = new File(Url.getFilePath(target));
			
			// When the empty-target option is set, the folder is cleared before retrieving, so
			// stale files do not mix with the new ones.
			if(run.getDeployment().getRetrieveOptions().isEmptyTargetDir()) {
				Dtils.emptyDir(dir.getAbsolutePath());
			}
			
			// Org retrieves happen for retrieve jobs and for deploy jobs with an "sfdc:" source; a
			// file source needs no retrieve and is simply marked completed.
			if(run.getDeployment().getType().isRetrieve() || run.getDeployment().getSource().startsWith("sfdc:")) {
				Connection connFrom = getConfirmedConnection(Url.getSfdcName(job.getSource()));
				
				RetrieveResult result = connFrom.getMetadataHandler().retrieve(createRetrievePackageXml(job, dir),
						null, dir, 
						(retrieveResult) -> processRetrieveResult(run, retrieveResult, true), 
						monitor);
				// The final retrieve result is applied without saving, because finishRun below
				// saves the run.
				processRetrieveResult(run, result, false);
			} else {
				//Its deploy from file to sfdc
				run.setStatus(DeploymentStatus.completed);
			}
			
			// For a plain retrieve on a deploy job, the deploy folder is also built so the user
			// can inspect what would be deployed. A file source is copied from its own folder, an
			// org source from the folder just retrieved.
			if(!oper.isFreeze() && run.getDeployment().getType().isDeploy()) {
				File metadataRetrieveDir = run.getDeployment().getSource().startsWith("file:") ? new File(Url.getFilePath(run.getDeployment().getSource())) : dir;
				File metadataDeployDir = new File(getRunDir(run), "metadata-deploy");
				
				//Create package.xml in output dir - add components to create new file and/or replace existing package.xml
				MetadataUtils.createPackageFile(metadataDeployDir, job.getUpsertComponents());
				//Copy components from from retrieved folder to dest folder
				copyMetadataComponents(run, metadataRetrieveDir, metadataDeployDir);

				run.setOutputFolder(Dtils.normalizeFilePath(metadataDeployDir.getAbsolutePath()));
			}
			
		} catch (Exception e) {
			logger.error("Error executing retrieval of "+ job.getName() + " from " + job.getSource() + " to " + target, e);
			handleRunError(run, e);
		}
		// Runs after success or a recorded error, so the run always ends finished.
		finishRun(job, run);
		
		return run;
	}
	
	/**
	 * Puts retrieve and upsert components into one package.xml written into the target folder and
	 * returns its path for the retrieve call.
	 */
	private String createRetrievePackageXml(Deployment job, File dir) {
		
		List<MetadataResource> comps = new ArrayList<>();
		comps.addAll(job.getRetrieveComponents());
		comps.addAll(job.getUpsertComponents());
		
		return MetadataUtils.createPackageFile(dir, comps).getAbsolutePath();
	}


	private void processRetrieveResult(DeploymentRun run, RetrieveResult result, boolean save) {
		run.setErrorStatusCode(result.getErrorStatusCode());
		run.setMessage(result.getDetails());
		run.setComponentsCompletedCount(result.getComponentsRetrieved());
		// Completed and total are both set to the retrieved count, so a retrieve shows as fully
		// counted.
		run.setComponentsTotalCount(result.getComponentsRetrieved());
		run.setStatus(result.getStatus());
		
		if(save)
			contentService.updateRun(run);	
	}


	/**
	 * Cancellation is checked first, so a UserCanceledException always becomes canceled rather
	 * than error.
	 */
	private void handleRunError(DeploymentRun run, Throwable e) {
		if(e instanceof UserCanceledException) {
			run.setStatus(DeploymentStatus.canceled);
			run.setMessage(e.getMessage());
			return;
		}
		
		run.setStatus(DeploymentStatus.error);
		
		// Business exceptions keep just their message; any other throwable also stores its full
		// stack trace for diagnosis.
		if(e instanceof BusinessException) {
			run.setMessage(e.getMessage());
		} else {
			run.setMessage(e.toString());
			run.setStackTrace(Throwables.getStackTraceAsString(e));
		}
	}


	/**
	 * Throws a BusinessException for an unknown name and connects the connection before returning
	 * it.
	 */
	private Connection getConfirmedConnection(String name) {
		Connection conn = ConnectionService.INSTANCE.getConnectionByName(name);
		if(conn == null) {
			throw new BusinessException("Connection " + name + " not found. It may have been renamed to removed. "
					+ "Please update the Job with correct connection and try again.");
		}
		conn.ensureConnected();
		return conn;
	}


	public void addDeployment(Deployment job) {
		contentService.addDeployment(job);
	}
	
	public void duplicate(Deployment job) {
		// A deep copy is stored, so the passed job object stays unchanged.
		job = job.deepClone();
		addDeployment(job);
	}

	public void updateDeployment(Deployment job) {
		contentService.updateDeployment(job);
	}

	public void deleteJobs(List<Deployment> sels) {
		sels.forEach(job -> contentService.deleteJob(job));
	}
	
	public void deleteRuns(List<DeploymentRun> runs) {
		contentService.deleteRuns(runs);
	}

	public Deployment getJobById(String id) {
		return contentService.getDeployment(id);
	}

	public Connection getDeployConnection(DeploymentRun run) {
		// Looks the job up by the run's deployment id and resolves its target org by name,
		// connecting before it returns.
		return ConnectionService.INSTANCE.getConnectionByNameCheck(Url.getSfdcName(getJobById(run.getDeploymentId()).getTarget())).ensureConnected();
	}


	public void renameConnection(String oldName, String newName) {
		contentService.renameConnection(oldName, newName);
	}


	public List<Deployment> getDeployments() {
		return contentService.getDeployments();
	}


	public List<DeploymentRun> getRunsByDeploymentId(String id) {
		return contentService.getRuns(contentService.getDeployment(id));
	}


	public void openDeploymentConfigFile(Deployment deployment) {
		Utils.openFilesInternally(Dtils.listOf(contentService.getDeploymentFile(deployment).getAbsolutePath()));
		
	}

	/**
	 * Concatenates the runs of each id in the order given.
	 */
	public List<DeploymentRun> getRunsByDeploymentIds(List<String> deploymentIds) {
		List<DeploymentRun> runs = new ArrayList<>();
		for(String deploymentId : deploymentIds) {
			runs.addAll(getRunsByDeploymentId(deploymentId));
		}
		return runs;
	}

	/**
	 * Refresh all deployments from storage
	 */
	public void refreshContent() {
		contentService.refreshContent();
	}

	public File getRunConfigFile(DeploymentRun run) {
		return contentService.getRunConfigFile(run);
	}

	public File getRunDir(DeploymentRun run) {
		return contentService.getRunDir(run);
	}

	public void cancelRun(DeploymentRun run, IProgressMonitor monitor) {
		Connection conn = ConnectionService.INSTANCE.getConnectionByName(Url.getSfdcName(run.getDeployment().getTarget()));
		cancelRun(conn, run, monitor);
	}

	/**
	 * Marks the run canceling only after the cancel request is accepted; it becomes canceled when
	 * a later deploy result reports that.
	 */
	public void cancelRun(Connection conn, DeploymentRun run, IProgressMonitor monitor) {
		try {
			conn.getMetadataHandler().cancelDeployment(run.getSfdcDeploymentId());
			//mark run as canceling
			run.setStatus(DeploymentStatus.canceling);
			contentService.updateRun(run);
		} catch (Exception e) {
			// When the org reports the deployment already completed, the run is marked completed
			// instead of failing the cancel; any other error is rethrown.
			if(e.getMessage().equals("Deployment already completed")) {
				run.setStatus(DeploymentStatus.completed);
				contentService.updateRun(run);
			} else {
				throw e;
			}
		}
	}

	

	public void copyAsPackageXml(List<DeploymentBase> selections) {
		// Non-deployment selections are ignored; with no deployments selected, the clipboard is
		// not touched.
		List<Deployment> deployments = Utils.filter(selections, Deployment.class);
		if(deployments.isEmpty())
			return;
		
		MetadataPackage pkg = new MetadataPackage();
		
		for(Deployment dep : deployments) {
			// Upsert components of every selected deployment go into one package; delete
			// components are not included.
			pkg.add(dep.getUpsertComponents());
		}
		
		Utils.copyToClipboard(pkg.createPackageXml());
	}


	public void unfreeze(Deployment job) {
		contentService.unfreeze(job);
	}
	
	public File getFreezeDir(Deployment job) {
		return contentService.getFreezeDir(job);
	}
	
	public File getDeploymentDir(Deployment job) {
		// Returns the same file that openDeploymentConfigFile opens.
		return contentService.getDeploymentFile(job);
	}
}
