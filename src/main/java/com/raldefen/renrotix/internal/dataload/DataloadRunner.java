/*
 * Starts one dataload run and hands it to the dataloader. startNewRun first checks that the
 * connections used by active import and data-copy steps allow writes and that Salesforce sessions
 * are valid. It may then ask the user to confirm Salesforce changes, and it refuses dataloads that
 * have no steps or no active step. Next it collects a data source for every non-file step input
 * and output, adds Salesforce session details and Google account details to them, and writes them
 * to a JSON file. It then builds the DataloadRun record. Inside a job it creates the run file,
 * links any DML job to it, runs the dataloader in a nested job, and can register the run with the
 * status monitor.
 */
package com.raldefen.renrotix.internal.dataload;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gapi.OauthUser;
import com.raldefen.dataloader.DataloaderApp;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.model.DataSource;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.dataloader.common.model.DataloadOptions;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.model.DataloadConfig;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.common.widgets.SfdcWarningDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.dataaccounts.DataAccountsService;
import com.raldefen.renrotix.internal.dataaccounts.RenrotixGauthService;
import com.raldefen.renrotix.internal.dmljobs.model.DmlJob;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.logger.RenrotixLogger;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.update.UpdateUtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.preferences.ProxyProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DataloadRunner {
	private static final RenrotixLogger logger = new RenrotixLogger(DataloadRunner.class.getName());



	
	/**
	 * All checks that can throw run before the data-sources file is written or the run record is
	 * built. The returned run is the same object that the finished-run consumer later receives,
	 * with its status and message filled in.
	 */
	public DataloadRun startNewRun(DataloadRunStatusMonitorJob runMonitor, DmlJob dmlExecution, Dataload dataload, DataloadRunnerOptions options) {
		LoggerService.INSTANCE.trackPage("DataloadService.startNewRun");
		// Read-only and session checks run before the confirmation prompt, so the user is never
		// asked to confirm a run that these checks reject.
		ensureConnectionNotReadOnly(dataload);
		ensureConnectionSessionValid(dataload);

		// The dialog is shown only when prompts are allowed and the run is neither a dry run nor
		// DML-driven. A dry run therefore never prompts, even against a connection flagged to
		// prompt.
		if (!options.isNoPrompts()) {

			if (!options.isDryRun() && !options.isDml()) {
				boolean continueRun = isContinueWithSfdcMutation(dataload);

				if (!continueRun) {
					// Declining stops the start here: no file is written and no run is created.
					throw new UserCanceledException();
				}
			}
		}


		// With no steps the connection checks above do nothing, so an empty dataload is first
		// rejected here.
		if (dataload.getSteps().isEmpty()) {
			throw new BusinessException("Dataload [" + dataload.getName() + "] doesn't have any steps!");
		}

		boolean anyActiveSteps = dataload.getSteps().stream().filter(step -> step.isActive()).findAny().isPresent();

		if (!anyActiveSteps) {
			throw new BusinessException("All Steps in the Dataload [" + dataload.getName() + "] are inactivated. Please activate at least one step and try again.");
		}

		// Sources come from every step, including inactive ones, so an inactive step that names a
		// Salesforce connection or Google account still needs it to exist and, for Google, to be
		// authorized.
		List<DataSource> dataSourcesInfo = getDataSourcesInfo(dataload);
		// Both gather methods fill the DataSource objects in place; their return values are not
		// needed.
		gatherSfdcSessions(dataSourcesInfo);
		gatherGoogleAuths(dataSourcesInfo);
		File dataloadFile = getDataloadFile(dataload, options);
		File dataSourcesFile = saveDataSourcesToTempFile(dataload, dataSourcesInfo);
		final DataloadRun run = createDataloadRun(dataload, options);

		// The run file is created inside the job, so the DML job can only receive the run id and
		// run file path here, after the file exists.
		Utils.runInJob("Starting new run", monitor -> {
			File dataloadRunFile = createDataloadRunFile(dataload, run, options);

			// A DML-driven run stores the run id and the normalized run-file path on the DML job
			// and publishes Dml_Updated, so listeners can follow the run.
			if (dmlExecution != null) {
				dmlExecution.setDataloadRunId(run.getId());
				dmlExecution.setDataloadRunFile(Dtils.normalizeFilePath(dataloadRunFile.getAbsolutePath()));
				EventService.instance.publish(Events.Dml_Updated, dmlExecution);
			}

			// The finished-run consumer from the options goes to the dataloader job; the monitor
			// below does not receive it.
			startDataloader(dataload, run,dataloadFile, dataSourcesFile, dataloadRunFile, options.isDebug(), options.getFinishedRunConsumer());

			// The monitor is started if needed, handed this run and its run-file path, and then
			// interrupted.
			if (options.isMonitorStatus()) {
				DataloadService.INSTANCE.ensureRunMonitorRunning();
				runMonitor.monitor(dmlExecution, dataload, run, Dtils.getAbsolutePath(dataloadRunFile));
				runMonitor.interrupt();

				// if dml based dataload, don't notify through event
				if (dmlExecution == null) {
					EventService.instance.publish(Events.DataloadRun_Added,run);
				}
			}

		});

		return run;
	}

	/**
	 * Directory precedence: the options directory first, then the DML directory for DML runs, then
	 * the workspace default. Because the options default to the workspace dataloads directory, the
	 * DML directory is only used when a caller sets that option to blank.
	 */
	private File getDataloadFile(Dataload dataload, DataloadRunnerOptions options) {
		String dataloadsDir = options.getDataloadsDir();

		if (Dtils.isBlank(dataloadsDir) && options.isDml()) {
			dataloadsDir = WorkspaceManager.INSTANCE.getDataloadsDmlDir();
		}

		if (Dtils.isBlank(dataloadsDir)) {
			dataloadsDir = WorkspaceManager.INSTANCE.getDataloadsDir();
		}

		return new File(DataloadService.INSTANCE.getDataloadFile(dataloadsDir, dataload.getId()));
	}

	/**
	 * Returns true without a dialog when no active data-copy or import step exists, or when none
	 * of their connections is flagged to prompt. Step connection names that match no known
	 * connection are dropped. The message lists the distinct connection names, and the dialog is
	 * given the first connection found.
	 */
	private boolean isContinueWithSfdcMutation(Dataload dataload) {
		List<DataloadStep> mutatingSteps = dataload.getSteps()
				.stream()
				.filter(step -> (step.getType().isDataCopy() || step.getType().isImportType() )
						&& step.isActive()
						)
				.collect(Collectors.toList());

		if (mutatingSteps.isEmpty()) {
			return true;
		}

		List<Connection> conns = mutatingSteps
				.stream()
				.map(this::getConnName)
				.distinct()
				.map(ConnectionService.INSTANCE::getConnectionByName)
				.filter(conn -> conn != null)
				.collect(Collectors.toList());

		boolean promptAny = conns.stream().filter(conn -> conn.isPromptForDataloads()).findAny().isPresent();

		if (!promptAny) {
			return true;
		}

		String message = "The Dataload [" + dataload.getName() + "] you are about to run, " +
				"has one or more steps which modifies Salesforce data in " + conns.stream().map(conn -> conn.getName()).collect(Collectors.toSet()) +
				". Once modified, unless you have backup, it cannot be reverted.\n\nAre you sure you want to continue?";

		SfdcWarningDialog dialog = new SfdcWarningDialog(Utils.getMainShell(), Dtils.firstOrNull(conns), "Continue with Dataload?", message);
		return Utils.isOk(Utils.openDialog(dialog));
	}

	/**
	 * DML steps are keyed by their input source and all other steps by their output source; a
	 * non-DML step without an output gives null.
	 */
	private String getConnName(DataloadStep step) {
		if (step.getType().isDml()) {
			return step.getInput().getName();
		} else {
			if (step.getOutput() != null) {
				return step.getOutput().getName();
			}
			return null;
		}
	}

	/**
	 * Each active step has its input and output checked separately, so a connection used on both
	 * sides is checked twice. Non-Salesforce sources are skipped.
	 */
	private void ensureConnectionSessionValid(Dataload dataload) {
		dataload
				.getSteps()
				.stream()
				.filter(step -> step.isActive())
				.forEach(step -> {

					if (step.getInput() != null && step.getInput().getUrlObj().isSfdc()) {
						ConnectionService.INSTANCE.getConnectionByNameCheck(step.getInput().getUrlObj().getName()).ensureSessionValid();
					}

					if (step.getOutput() != null && step.getOutput().getUrlObj().isSfdc()) {
						ConnectionService.INSTANCE.getConnectionByNameCheck(step.getOutput().getUrlObj().getName()).ensureSessionValid();
					}

				});
	}

	/**
	 * Looks at every active import or data-copy step; DML steps resolve their input
	 * connection, others their output.
	 */
	private void ensureConnectionNotReadOnly(Dataload dataload) {

		List<DataloadStep> mutatingSteps = dataload
				.getSteps()
				.stream()
				.filter(step -> step.isActive() &&
						(
							step.getType().isImportType() ||
							step.getType().isDataCopy()
						)
				)
				.collect(Collectors.toList());

		for (DataloadStep mutatingStep : mutatingSteps) {
			String connName = null;

			if (mutatingStep.getType().isDml()) {
				connName = mutatingStep.getInput().getUrlObj().getName();
			} else {
				connName = mutatingStep.getOutput().getUrlObj().getName();
			}

			Connection conn = ConnectionService.INSTANCE.getConnectionByNameCheck(connName);
			conn.ensureNotReadOnly();
		}
	}

	private File createDataloadRunFile(Dataload dataload, DataloadRun run, DataloadRunnerOptions options) {
		return new File(DataloadService.INSTANCE.createDataloadRun(dataload, run, options));
	}

	/**
	 * Each run gets a fresh generated id, the run number from DataloadService, the dry-run flag
	 * and the effective environment. Default email and Slack notification settings are attached
	 * only when the options ask for them, which they do by default.
	 */
	private DataloadRun createDataloadRun(Dataload dataload, DataloadRunnerOptions options) {
		DataloadRun run = new DataloadRun().setDataload_id(dataload.getId());
		run.setRun_num(DataloadService.INSTANCE.getRunNumber(dataload, options));
		run.setId(Utils.generateId());
		run.setDry_run(options.isDryRun());
		run.setEnv(SettingsService.INSTANCE.getEffectiveEnvironment());

		if (options.isIncludeDefaultNotifications()) {
			DataloadNotifications nots = new DataloadNotifications();
			nots.setEmails(Preferences.getNotificationDefaultEmails());
			nots.setSlack_webhook_url(Preferences.getNotificationsDefaultSlackUrl());
			run.setDefault_notifications(nots);
		}

		return run;
	}

	/**
	 * Sources are keyed first by type string and then by name. A later entry with the same type
	 * and name replaces an earlier one. For example, a step that reads from and writes to the same
	 * Salesforce connection adds an input entry and then an output entry, and only the output
	 * entry is kept.
	 */
	private File saveDataSourcesToTempFile(Dataload dataload, List<DataSource> configs) {
		Map<String,Map<String,DataSource>> dsTypeMap = new HashMap<>();
		
		configs.forEach(config -> {
			Map<String, DataSource> dsNameMap = dsTypeMap.get(config.getType().toString());
			
			if (dsNameMap == null) {
				dsNameMap = new HashMap<>();
				dsTypeMap.put(config.getType().toString(), dsNameMap);
			}
			
			dsNameMap.put(config.getName(), config);
		});

		// Uses the configured proxy when present, otherwise an empty NetworkConfig. The
		// ignore-certificate preference is then applied to whichever one was picked.
		NetworkConfig network = Dtils.firstNotNull(
				new NetworkConfig[] {
						ProxyProvider.INSTANCE.getProxyInfo(),
						new NetworkConfig()
				});

		network.setIgnoreCertErrors(Preferences.isIgnoreCertErrors());

		// The path depends only on the dataload id, so each start of the same dataload overwrites
		// the same file.
		String file = WorkspaceManager.INSTANCE.getCommonTempDir() + "/dataloader-configs/dataload-" + dataload.getId() + "/dataload-datasources.json";

		// The JSON has two keys: "dataSources", holding the type-to-name-to-source map, and
		// "network".
		JsonMapper.INSTANCE.writeFile(file, JsonMapper.INSTANCE.toJsonUnchecked(Dtils.mapOf(
				"dataSources", dsTypeMap,
				"network", network
		)));
		return new File(file);
	}

	/**
	 * Each Salesforce source receives the session id, partner server URL and org type as strings.
	 * A name that matches no connection throws a BusinessException through getSfdcSession.
	 */
	private List<DataSource> gatherSfdcSessions(List<DataSource> dataSourcesInfo) {
		ConnectionService connService = ConnectionService.INSTANCE;

		dataSourcesInfo
				.stream()
				.filter(dsInfo -> dsInfo.getType().isSfdc())
				.forEach(dsInfo -> {
					Connection conn = connService.getConnectionByName(dsInfo.getName());

					SfdcSession sfdcSession = getSfdcSession(dsInfo.getName(), conn);
					dsInfo.setString("session_id", sfdcSession.getSessionId());
					dsInfo.setString("server_url", sfdcSession.getPartnerUrl());
					dsInfo.setString("org_type",sfdcSession.getOrgType().toString());
				});

		return dataSourcesInfo;
	}

	/**
	 * Each Google Sheets source must match a Google data account by name, and that account must
	 * have stored user info. Otherwise the run stops with a BusinessException. The account id and
	 * the workspace credentials directory are recorded on the source.
	 */
	private List<DataSource> gatherGoogleAuths(List<DataSource> dataSourcesInfo) {

		dataSourcesInfo
				.stream()
				.filter(dsInfo -> dsInfo.getType().isGsheet())
				.forEach(dsInfo -> {

					DataAccount config = DataAccountsService.instance.getGoogleAccountByName(dsInfo.getName());

					if (config == null) {
						throw new BusinessException("Google Account not found for [" + dsInfo.getName() + "]!");
					}

					OauthUser userInfo = RenrotixGauthService.instance.getUserInfo(config.getId());

					if (userInfo == null) {
						throw new BusinessException("Google Account [" + config.getName() + "] is not authorized. Please goto Data Accounts view, open the said Data Account and authorize it.");
					}


					dsInfo.setString("gsheet_ds_id", config.getId());
					dsInfo.setString("gsheet_creds_dir",WorkspaceManager.INSTANCE.getGoogleCredentialsDir());

				});

		return dataSourcesInfo;
	}

	private SfdcSession getSfdcSession(String name, Connection conn) {

		if (conn == null) {
			throw new BusinessException("Salesforce connection [" + name + "] doesn't exist but is referred in the Dataload configuration");
		}

		return conn.getSfdcSession();
	}

	/**
	 * For each step the input source is added before the output source. That order decides which
	 * entry is kept when the two collide in saveDataSourcesToTempFile.
	 */
	private List<DataSource> getDataSourcesInfo(Dataload dataload) {
		List<DataSource> list = new ArrayList<>();

		dataload
				.getSteps()
				.stream()
				.forEach(step -> {
					DataSource dsInfo = getDsInfo(step.getInput(), StepSourceMode.input);

					if (dsInfo != null) {
						list.add(dsInfo);
					}

					dsInfo = getDsInfo(step.getOutput(), StepSourceMode.output);
					if (dsInfo != null) {
						list.add(dsInfo);
					}
				});
		return list;
	}

	private DataSource getDsInfo(StepSource source, StepSourceMode mode) {

		// Sources without a URL and file sources produce no DataSource, so they need no session or
		// credentials.
		if (source != null && source.getUrl() != null && !source.getUrlObj().isFile()) {
			DataSource dsInfo = new DataSource();
			dsInfo.setType(source.getType());
			dsInfo.setName(source.getUrlObj().getName());
			dsInfo.setMode(mode);

			return dsInfo;
		}
		return null;
	}


	/**
	 * The dataloader runs in this process within a job. If it throws, the error is tracked, the
	 * run file is marked as errored, and the finished-run consumer is not called. Any exception
	 * from the consumer itself also ends in the same catch.
	 */
	private void startDataloader(Dataload dataJob, DataloadRun run, File dataloadFile, File dataSourcesFile, File dataloadRunFile, boolean debug, Consumer<DataloadRun> finishedRunConsumer) {
		// Also called from startNewRun before monitoring; here it makes sure the monitor is
		// running even when status monitoring is turned off.
		DataloadService.INSTANCE.ensureRunMonitorRunning();

		DataloadConfig config = new DataloadConfig();
		config.setDataloadRunUrl(Dtils.getAbsolutePath(dataloadRunFile));
		// The dataload definition and the data-sources file are passed as one comma-separated
		// value, with the dataload file first.
		config.setDataloadUrls(Dtils.getAbsolutePath(dataloadFile) + "," + Dtils.getAbsolutePath(dataSourcesFile));
		config.setOptionsUrl(initOptions(debug));

		logger.info("Starting the Dataload [" + dataJob.getName() +  "] "
		);

		Utils.runInJob("Running the Dataload [" + dataJob.getName() + "]", monitor -> {
			try {
				new DataloaderApp().execute(config);
				if (finishedRunConsumer != null) {
					// The dataloader records how the run ended in the run file, not in this run object.
					DataloadRun ended = WorkspaceManager.INSTANCE.readObject(Dtils.getAbsolutePath(dataloadRunFile), DataloadRun.class);
					finishedRunConsumer.accept(run.setStatus(ended.getStatus()).setMessage(ended.getMessage()));
				}
			} catch (Throwable e) {
				String msg = "Error while starting the dataloader " + e.toString();
				LoggerService.INSTANCE.trackError(msg, e);
				markDataloadRunAsErrored(dataloadRunFile, msg);
			}
		});
	}

	private void startDataloaderOld(Dataload dataJob, DataloadRun run, File dataloadFile, File dataSourcesFile, File dataloadRunFile, boolean debug, Consumer<DataloadRun> finishedRunConsumer) {
		DataloadService.INSTANCE.ensureRunMonitorRunning();

		String dataloadLogFile = dataloadRunFile.getParent() + "/" + "acmesoft-dataload-run.log";
		// no jar file is set; blank arguments are filtered out below
		String jarFile = null;

		List<String> parms = Dtils.listOf(
				System.getProperty("java.home") + "/bin/java",
				UpdateUtils.getJavaMajorVersion() <= 16 ? "--illegal-access=permit" : "",
				UpdateUtils.getJavaMajorVersion() >= 9 ?  "--add-modules=ALL-SYSTEM" : "",
				UpdateUtils.getJavaMajorVersion() >= 9 ?  "--add-opens" : "",
				UpdateUtils.getJavaMajorVersion() >= 9 ?  "java.base/java.lang=ALL-UNNAMED" : "",
				"-jar",
				jarFile,
				"--dataloader.dataloadUrls=" + Dtils.getAbsolutePath(dataloadFile) + "," + Dtils.getAbsolutePath(dataSourcesFile),
				"--dataloader.dataloadRunUrl=" + Dtils.getAbsolutePath(dataloadRunFile),
				"--logging.file=" + dataloadLogFile,
				"--dataloader.optionsUrl=" + initOptions(debug)
				);

		parms = parms.stream().filter(it -> StringUtils.isNotBlank(it)).collect(Collectors.toList());

		ProcessBuilder pb = new ProcessBuilder(parms);
		pb.directory(dataloadRunFile.getParentFile());

		pb.redirectErrorStream(true);
		File outFile = new File(dataloadRunFile.getParentFile(), "acmesoft-dataload-run.out");
		pb.redirectOutput(ProcessBuilder.Redirect.to(outFile));

		String command = parms.stream().collect(Collectors.joining(" "));
		logger.info("Starting the Dataload [" + dataJob.getName() +  "] with command " +  command

		);

		Utils.runInJob("Running the Dataload [" + dataJob.getName() + "]", monitor -> {
			try {
				Process process = pb.start();
				process.waitFor();

				int exitCode = process.exitValue();
				
				if (exitCode != 0) {
					markDataloadRunAsErrored(dataloadRunFile, "Dataloader process is terminated with non-successful exit code " + exitCode +
					".\n\nCommand: " + command + ".\n\nOutput: " + Dtils.readFile(outFile));
				}

				if (finishedRunConsumer != null) {
					finishedRunConsumer.accept(run);
				}
			} catch (Throwable e) {
				String msg = "Error while starting the dataloader " + e.toString() +
						".\n\nCommand: " + command +
						".\n\nOutput: " + Dtils.readFile(outFile);
				LoggerService.INSTANCE.trackError(msg, e);
				markDataloadRunAsErrored(dataloadRunFile, msg);
			}
			
		});
	}

	/**
	 * Loads the run file's JSON if it exists, otherwise starts from an empty map. Status and
	 * message are only replaced when the status is not already "error", ignoring case, so the
	 * first recorded error message is kept. For example, a status of "running" becomes "error"
	 * with msg, while a status of "Error" keeps its message. The map is always written back.
	 */
	private void markDataloadRunAsErrored(File runFile, String msg) {
		Map<String,Object> map;

		if (runFile.exists()) {
			map = JsonMapper.INSTANCE.toObject(Dtils.readFile(runFile));
		} else {
			map = new HashMap<>();
		}

		if (map.get("status") == null || !TypeUtils.toString(map.get("status")).equalsIgnoreCase("error")) {
			map.put("status", "error");
			map.put("message", msg);
		}
		JsonMapper.INSTANCE.toJson(runFile, map);
	}

	/**
	 * Each call writes the environment name, installation id, edition, version, license key and
	 * debug flag to a new temp JSON file. It returns that file's normalized path for the
	 * dataloader to read.
	 */
	private String initOptions(boolean debug) {
		DataloadOptions options = new DataloadOptions()
		.setEnv(SettingsService.INSTANCE.getEffectiveEnvironment().name())
		.setEnvId(LicenseService.INSTANCE.getInstallationId())
		.setRenrotixEdition(LicenseService.INSTANCE.getEdition().name())
		.setRenrotixVersion(ReleaseInfo.VERSION_STRING)
		.setLicenseKey(LicenseService.INSTANCE.getLicenseKey())
		.setDebug(debug);

		File file = Dtils.createTempFile("renrotix-dataloader-options", ".json");		
		JsonMapper.INSTANCE.writeFile(file.getAbsolutePath(), options);

		return Dtils.normalizeFilePath(file.getAbsolutePath());
	}
	
}
