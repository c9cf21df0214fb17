/*
 * Keeps the field data analysis jobs in memory and saves jobs, runs and results as JSON under the
 * workspace's field data analysis directory. Jobs are loaded once at construction and held in a
 * list that add and delete update alongside the files. getRuns and getResult read runs and results
 * from disk on each call. A job lives at <dir>/<jobId>/<jobId>.json, and its runs at
 * <dir>/<jobId>/runs/<runId>.json, each with a matching <runId>-result.json. Starting an analysis
 * saves a new run before handing it to a scheduled job.
 */
package com.raldefen.renrotix.internal.fielddataanalysis;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaResult;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaStatus;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class FdaService {

    public static final FdaService INSTANCE = new FdaService();

    private WorkspaceManager workspace = WorkspaceManager.INSTANCE;

    /**
     * Cached jobs, null until initJobs runs. The constructor calls initJobs first so that
     * markAborted and the other members can iterate the list.
     */
    private List<FdaJob> jobs = null;

    public FdaService() {
        initJobs();
        // Runs on every construction, after the jobs are loaded. Any run whose saved status is
        // still analyzing is set to aborted with a message and written back, so it no longer shows
        // as analyzing.
        markAborted();
    }

    private void markAborted() {
        for (FdaJob job : jobs) {
            getRuns(job.getId()).stream().filter(run -> run.getStatus() == FdaStatus.analyzing).forEach(run -> {
                run.setStatus(FdaStatus.aborted);
                run.setMessages("Run marked as Aborted due to application restart");
                saveRun(run);
            });
        }
    }

    public void initJobs() {
        // Reads each .json file whose name starts with fda-job in the base directory. Files that
        // fail to parse become null and are dropped, and so are jobs whose connection id no longer
        // resolves through ConnectionService; those jobs stay on disk but are hidden. The list is
        // ordered with TypeUtils.compareReverse on job name.
        jobs = Dtils.listFiles(new File(workspace.getFieldDataAnalysisDir()), ".json").stream()
                .filter(f -> f.getName().startsWith("fda-job"))
                .map(file -> Dtils.tryOf(() -> JsonMapper.INSTANCE.readFile(file, FdaJob.class).orElse(null))
                        .orElse(null))
                .filter(Objects::nonNull).filter(j -> ConnectionService.INSTANCE.getConnectionById(j.getConnId()) != null)
                .sorted(TypeUtils.compareReverse(j -> j.getName()))
                .collect(Collectors.toList());
    }

    public void saveJob(FdaJob job) {
        workspace.saveObject(getJobFile(job.getId()), job);
    }

    public void saveRun(FdaRun run) {
        workspace.saveObject(getRunFile(run.getJobId(), run.getId()), run);
    }

    public void saveResult(FdaResult result) {
        workspace.saveObject(getResultFile(result.getJobId(), result.getRunId()), result);
    }

    private String getResultFile(String jobId, String runId) {
        // Result files share the runs directory with run files; the -result part of the name is
        // what getRuns filters on to tell them apart.
        return getJobDir(jobId) + "/runs/" + runId + "-result.json";
    }

    private String getRunFile(String jobId, String runId) {
        return getJobDir(jobId) + "/runs/" + runId + ".json";
    }

    private String getJobFile(String jobId) {
        return getJobDir(jobId) + "/" + jobId + ".json";
    }

    private String getJobDir(String jobId) {
        return workspace.getFieldDataAnalysisDir() + "/" + jobId;
    }

    public FdaRun startAnalysis(FdaJob job) {
        if (job == null)
            throw new BusinessException("Please select a job and try again!");
 
        FdaRun run = new FdaRun();
        // The run is saved in analyzing status before it is scheduled, so getRuns can already list
        // it. If it is still analyzing when the service is next constructed, markAborted flags it.
        run.setStatus(FdaStatus.analyzing);
        run.setJobId(job.getId());
        run.setConnId(job.getConnId());
        saveRun(run);
        Utils.scheduleJob(new FdaScheduledJob(job, run));
        return run;
    }

    public List<FdaJob> getJobs() {
        return jobs;
    }

    public FdaJob getJob(String jobId) {
        // Linear search by id; returns null when no cached job matches.
        return jobs.stream().filter(t -> t.getId().equals(jobId)).findAny().orElse(null);
    }

    public FdaResult getResult(String jobId, String runId) {
        // Read from disk on each call rather than from a cache.
        return workspace.readObjectIgnoreErrors(getResultFile(jobId, runId), FdaResult.class, true);
    }

    public void addJob(FdaJob job) {
        // Appends to the cached list first, then writes <dir>/<jobId>/<jobId>.json.
        jobs.add(job);
        saveJob(job);
    }

    public void deleteJobs(List<FdaJob> jobsToDelete) {
        // Removal relies on FdaJob equality through contains. The cached list is replaced rather
        // than edited in place, then each job's whole directory, runs and results included, is
        // deleted.
        jobs = jobs.stream().filter(j -> !jobsToDelete.contains(j)).collect(Collectors.toList());
        for (FdaJob deleteJob : jobsToDelete) {
            Dtils.deleteDir(getJobDir(deleteJob.getId()));
        }
    }

    public void deleteRuns(List<FdaRun> runs) {
        for (FdaRun run: runs) {
            // Both the run file and its result file are removed. The cached job list is untouched
            // because runs are not cached.
            Utils.deleteFile(new File(getRunFile(run.getJobId(), run.getId())));
            Utils.deleteFile(new File(getResultFile(run.getJobId(), run.getId())));
        }
    }

    public List<FdaRun> getRuns(String jobId) {
        // Result files also start with the run id and end in .json, so names containing result are
        // excluded. Unreadable files are dropped, and the rest are ordered with
        // TypeUtils.compareReverse on start time.
        return Dtils.listFiles(new File(getRunsDir(jobId)), ".json").stream()
                .filter(f -> f.getName().startsWith("fda-run") && !f.getName().contains("result"))
                .map(file -> Dtils.tryOf(() -> JsonMapper.INSTANCE.readFile(file, FdaRun.class).orElse(null))
                        .orElse(null)).filter(Objects::nonNull).sorted(TypeUtils.compareReverse(j -> j.getStartedAt()))
                .collect(Collectors.toList());
    }

    public String getRunsDir(String jobId) {
        return getJobDir(jobId) + "/runs";
    }
}
