/*
 * Runs a stored scheduled job when Quartz fires it: the job key's name is used as the job id, an
 * inactive job is ignored, and otherwise a ScheduledRun is created and the tasks are run one by
 * one in getOrder() sequence. Each task goes by type to a dataload, Ant script, Apex script or
 * deployment runner. The dataload and deployment runners report through callbacks, and each is
 * turned into a blocking call by waiting on a monitor until its callback fires. A failure is
 * caught per task and recorded on that task's ScheduledTaskRun, and the run is saved after every
 * task. The first errored task stops the rest, and the overall status is then derived from the
 * task runs.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.ExecuteApexResponse;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.deployments.DeploymentService;
import com.raldefen.renrotix.internal.deployments.model.Deployment;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.renrotix.internal.deployments.model.DeploymentStatus;
import com.raldefen.renrotix.internal.migration.AntScriptsRunner;
import com.raldefen.renrotix.internal.scheduledjobs.model.AntDetails;
import com.raldefen.renrotix.internal.scheduledjobs.model.ApexDetails;
import com.raldefen.renrotix.internal.scheduledjobs.model.DataloadDetails;
import com.raldefen.renrotix.internal.scheduledjobs.model.DeploymentDetails;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledRun;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledTask;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledTaskRun;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledTaskType;
import com.raldefen.renrotix.internal.utils.Utils;
import com.vityuk.ginger.repackaged.guava.base.Throwables;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz will not start a second execution of the same job detail while one is still running, so
 * runs of one job never overlap here.
 */
@DisallowConcurrentExecution
public class ScheduledJobExecutor implements Job {

	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.scheduling.ScheduledJobExecutor");

	/**
	 * Shared service that saves runs and their output files; every change to a run is written
	 * through it.
	 */
	private ScheduledJobContentService contentService = ScheduledJobContentService.instance;
	
	/**
	 * The job detail's key name is the scheduled job id; a missing job is only logged, so Quartz
	 * sees a normal return rather than an exception.
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		String jobId = context.getJobDetail().getKey().getName();
		
		ScheduledJob job = ScheduledJobService.instance.getJob(jobId);
		
		if(job == null) {
			logger.warn("The Scheduled Job with id [{}] not found", jobId);
			return;
		}
		
		execute(job);
	}

	private void execute(ScheduledJob job) {
		if(!job.isActive()) {
			logger.info("Job {} is inactive so not executing", job);
			return;
		}
		
		// The run is created before the tasks are checked, so even a job with no active tasks
		// leaves a skipped run behind.
		ScheduledRun run = contentService.createRun(job);
		
		// This only decides whether to run at all; inactive tasks still go through execute(run,
		// task) below and are recorded as skipped.
		boolean anyActiveTasks = job.getTasks().stream().filter(task -> task.isActive()).findAny().isPresent();
		if(anyActiveTasks) {
			List<ScheduledTask> newList = Dtils.listOf(job.getTasks());
			// Tasks run in the order given by getOrder(), so list position does not matter; e.g.
			// orders 3, 1, 2 run as 1, 2, 3.
			Collections.sort(newList, TypeUtils.compare(v -> v.getOrder()));
			for (ScheduledTask task : newList) {
				ScheduledTaskRun taskRun = execute(run, task);
				
				// Saving after each task makes every finished task result visible before the next
				// task starts.
				contentService.updateRun(run);
				
				// Only a status whose isErrored() is true stops the loop; no task runs are created
				// for the tasks after it.
				if(taskRun.getStatus().isErrored()) {
					// errored
					break;
				}
			}
			run.setStatus(getRunStatus(run));
		} else {
			run.setStatus(RunStatus.skipped);
			run.setDetails("Job has no active Tasks!");
		}
		
		run.setEndTime(ZonedDateTime.now());
		contentService.updateRun(run);
	}

	/**
	 * Error outranks completed_with_errors, which outranks completed; e.g. task runs completed,
	 * completed_with_errors, error give error, and an empty list gives completed.
	 */
	private RunStatus getRunStatus(ScheduledRun run) {
		boolean anyErrors = false;
		boolean anyCompletedWithErrors = false;
		for (ScheduledTaskRun taskRun : run.getTaskRuns()) {
			if(taskRun.getStatus().isErrored()) {
				anyErrors = true;
			}
			if(taskRun.getStatus().isCompletedWithErrors()) {
				anyCompletedWithErrors = true;
			}
		}
		if(anyErrors) {
			return RunStatus.error;
		} else if(anyCompletedWithErrors) {
			return RunStatus.completed_with_errors;
		} else {
			return RunStatus.completed;
		}
	}

	/**
	 * The task run is added to the run first, so skipped and failed tasks are recorded too; every
	 * catch falls through to the end-time stamp below.
	 */
	private ScheduledTaskRun execute(ScheduledRun run, ScheduledTask task) {
		
		ScheduledTaskRun taskRun = new ScheduledTaskRun();
		run.add(taskRun);
		
		taskRun.setTaskId(task.getId());
		taskRun.setStartTime(ZonedDateTime.now());
		
		if(!task.isActive()) {
			logger.info("Task {} is inactive so not executing", task);
			taskRun.setStatus(RunStatus.skipped);
			taskRun.setEndTime(ZonedDateTime.now());
			return taskRun;
		}
		
		logger.info("Executing task {}", task);
		
		// Each runner signals failure only by throwing, so a normal return means the task
		// completed.
		try {
			if(task.getType() == ScheduledTaskType.dataload) {
				executeDataload(run, task);
			} else if(task.getType() == ScheduledTaskType.ant) {
				executeAnt(run, task);
			} else if(task.getType().isApex()) {
				executeApex(run, task);
			} else if(task.getType().isDeployment()) {
				executeDeployment(run, task);
			} else {
				throw new UnsupportedOperationException("Unsupported task type " + task.getType());
			}
			taskRun.setStatus(RunStatus.completed);
		} catch(DataloadExecutionException e) {
			DataloadRun dataJobRun = e.getRun();
			taskRun.setStatus(dataJobRun.getStatus());
			taskRun.setDetails(dataJobRun.getMessage());
		} catch(DeploymentExecutionException e) {
			DeploymentRun dataJobRun = e.getRun();
			taskRun.setStatus(getRunStatus(dataJobRun.getStatus()));
			taskRun.setDetails(dataJobRun.getMessage());
		} catch(BusinessException e) {
			taskRun.setStatus(RunStatus.error);
			taskRun.setDetails(e.getMessage());
		} catch(Throwable e) {
			logger.error("Error executing the task " + task, e);
			taskRun.setStatus(RunStatus.error);
			taskRun.setDetails(Throwables.getStackTraceAsString(e));
		}
			
		taskRun.setEndTime(ZonedDateTime.now());
		
		return taskRun;
	}

	/**
	 * Maps a deployment status onto RunStatus: pending and in_progress become processing, canceled
	 * and canceling both become cancelled, and any unlisted value gives null.
	 */
	private RunStatus getRunStatus(DeploymentStatus status) {
		switch (status) {
		case created:
			return RunStatus.created;
		case pending:
			return RunStatus.processing;
		case in_progress:
			return RunStatus.processing;
		case error:
			return RunStatus.error;
		case canceled:
		case canceling:
			return RunStatus.cancelled;
		case completed:
			return RunStatus.completed;
		case completed_with_errors:
			return RunStatus.completed_with_errors;
		default:
			return null;
		}
	}
	
	private DeploymentStatus getRunStatus(DeploymentRun dataJobRun) {
		return dataJobRun.getStatus();
	}
	/**
	 * Starts the deployment and blocks this thread until the callback hands over a run; a run that
	 * is not completed is thrown as DeploymentExecutionException.
	 */
	private void executeDeployment(ScheduledRun run, ScheduledTask task) {
		if(Dtils.isBlank(task.getDetails())) {
			throw new BusinessException("Deployment Job details are empty!");
		}
		
		DeploymentDetails details = JsonMapper.INSTANCE.toObject(task.getDetails(), DeploymentDetails.class);
		
		Deployment job = DeploymentService.instance.getJobById(details.getDeploymentId());
		if(job == null) {
			throw new BusinessException("Dataload [" + details.getDeploymentId() + "] not found!");
		}
		
		Object waiter = new Object();
		AtomicReference<DeploymentRun> runRef = new AtomicReference<>();
		
		// The operation text must match a DeploymentRunOperation constant name; otherwise valueOf
		// throws IllegalArgumentException, which is recorded as an error with its stack trace.
		DeploymentService.instance.run(job, null, DeploymentRunOperation.valueOf(details.getOperation()), datajobRun -> {
			runRef.set(datajobRun);
			// The reference is set before the monitor is taken, and the waiting loop checks it
			// while holding the monitor, so a callback that fires before the wait begins is not
			// missed.
			synchronized(waiter) {
				waiter.notifyAll();
			}
		});

		synchronized(waiter) {
			try {
				// Looping on the condition also covers spurious wakeups.
				while(runRef.get() == null) {
					waiter.wait();
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored before the exception is converted, so the task is
				// recorded as an error and the thread still shows the interrupt.
				Thread.currentThread().interrupt();
				throw new BusinessException("Interrupted while waiting for the deployment to finish");
			}
		}
		
		if(runRef.get() != null && !runRef.get().getStatus().isCompleted()) {
			throw new DeploymentExecutionException(runRef.get());
		}		
	}

	/**
	 * Runs the Ant script from the task's JSON details; its output is only saved, never inspected,
	 * so a failure must come from runScript throwing.
	 */
	private void executeAnt(ScheduledRun run, ScheduledTask task) {
		if(Dtils.isBlank(task.getDetails())) {
			throw new BusinessException("Ant Job details are empty!");
		}
		
		AntDetails antDetails = JsonMapper.INSTANCE.toObject(task.getDetails(), AntDetails.class);
		
		if(Dtils.isBlank(antDetails.getAntScript())) {
			throw new BusinessException("Ant Script is empty!");
		}
		
		String outputLog = new AntScriptsRunner().runScript("task", antDetails.getAntScript(), true, false, null);
		
		// Non-blank output is attached to the run as ant-output.log.
		if(Dtils.isNotBlank(outputLog)) {
			contentService.saveRunOutputFile(run, "ant-output.log", outputLog);
		}
	}

	/**
	 * The DataloadRun returned by startDataload is the object checked once the callback signals
	 * the end; the callback's own argument is not used.
	 */
	private void executeDataload(ScheduledRun run, ScheduledTask task) {
		if(Dtils.isBlank(task.getDetails())) {
			throw new BusinessException("Dataload Job details are empty!");
		}
		
		DataloadDetails details = JsonMapper.INSTANCE.toObject(task.getDetails(), DataloadDetails.class);
		
		Dataload datajob = DataloadService.INSTANCE.getDataloadById(details.getDataloadId());
		if(datajob == null) {
			throw new BusinessException("Dataload [" + details.getDataloadId() + "] not found!");
		}
		
		Object waiter = new Object();
		DataloadRun dataloadRun;
		
		AtomicBoolean finished = new AtomicBoolean();
		dataloadRun = DataloadService.INSTANCE.startDataload(datajob, false, true, true, datajobRun -> {
			// The flag is set while holding the monitor, so the wait loop cannot miss a callback
			// that fires before it starts waiting.
			synchronized(waiter) {
				finished.set(true);
				waiter.notifyAll();
			}
		});
		
		synchronized(waiter) {
			try {
				while(!finished.get()) {
					waiter.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new BusinessException("Interrupted while waiting for the dataload to finish");
			}
		}
		
		// When isCompleted() is false, execute(run, task) copies this dataload run's status and
		// message into the task run.
		if(!dataloadRun.getStatus().isCompleted()) {
			throw new DataloadExecutionException(dataloadRun);
		}
	}

	/**
	 * Looks up the named connection, connects it through Utils.syncExec, and runs the Apex script;
	 * the debug log is saved before the result checks, so it is kept even when compilation or
	 * execution failed.
	 */
	private void executeApex(ScheduledRun run, ScheduledTask task) {
		if(Dtils.isBlank(task.getDetails())) {
			throw new BusinessException("Apex Job details are empty!");
		}
		
		ApexDetails details = JsonMapper.INSTANCE.toObject(task.getDetails(), ApexDetails.class);
		
		if(Dtils.isBlank(details.getApexScript())) {
			throw new BusinessException("Apex Script is empty!");
		}
		
		Connection conn = ConnectionService.INSTANCE.getConnectionByName(details.getConnectionName());
		if(conn == null) {
			throw new BusinessException("Connection [" + details.getConnectionName() + "] not found!");
		}
		
		try {
			Utils.syncExec(() -> conn.ensureConnected());
		} catch (UserCanceledException e) {
			throw new BusinessException("Could not establish the connection to Salesforce");
		}
		
		ExecuteApexResponse resp = conn.executeApex(details.getApexScript(), null, false);
		
		if(Dtils.isNotBlank(resp.getLogText()) && details.isSaveDebugLog()) {
			contentService.saveRunOutputFile(run, "apex-debug.log", resp.getLogText());
		}
		
		// Compilation is checked first, so a script that failed to compile reports its compile
		// problem rather than an exception message.
		if(!resp.isCompiled()) {
			throw new BusinessException("Apex Compilation Errored. " + resp.getCompileProblem());
		}
		
		if(!resp.isSuccess()) {
			throw new BusinessException("Apex execution Errored. " + resp.getExceptionMessage());
		}
	}
}
