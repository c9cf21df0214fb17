/*
 * Runs anonymous Apex through the Apex SOAP API. initApi builds the SoapConnection from a fresh
 * connector config and the current session; the base class calls it again after a re-login.
 * executeApex turns the requested log levels into LogInfo entries and sets them as the debugging
 * header. It then runs the call through the base execute wrapper, which tracks the call and
 * retries on session expiry. If the response carries debug log text, that text is recorded as a
 * DebugLog stored through DebugLogService. Read-only connections ask the user to confirm first
 * when a write check is requested.
 */
package com.raldefen.renrotix.internal.connection.wsc;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.ExecuteApexResponse;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.debuglogs.DebugLogService;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLog;
import com.raldefen.renrotix.internal.debuglogs.model.LogCategory;
import com.raldefen.renrotix.internal.debuglogs.model.LogLevel;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.sforce.soap.apex.DebuggingHeader_element;
import com.sforce.soap.apex.DebuggingInfo_element;
import com.sforce.soap.apex.ExecuteAnonymousResult;
import com.sforce.soap.apex.LogCategoryLevel;
import com.sforce.soap.apex.LogInfo;
import com.sforce.soap.apex.SoapConnection;
import com.sforce.ws.ConnectorConfig;

import java.io.FileNotFoundException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class SfdcApexApi extends SfdcBaseApi {

	private SoapConnection api;
	
	/**
	 * When true, initApi turns on WSC message tracing to sfdc-wsc.log with pretty-printed XML. A
	 * trace file that cannot be opened is only printed.
	 */
	private boolean logEnabled = false;
	
	public SfdcApexApi(Connection connection, SfdcSession sfdcSession) {
		super(connection,sfdcSession);
		initApi();
	}

	@Override
	protected void initApi() {
		try {
			
			// A new config is built on every call, so proxy and timeout preferences changed since
			// the last login apply to the rebuilt connection.
			ConnectorConfig config = ConnectorUtils.newConnectorConfig();
			
			if(logEnabled) {
				try {
					config.setTraceMessage(true);
					config.setTraceFile("sfdc-wsc.log");
					config.setPrettyPrintXml(true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} 
			}

			config.setServiceEndpoint(sfdcSession.getApexUrl());
			config.setSessionId(sfdcSession.getSessionId());
			
			// A connection made again after a new login keeps the debugging header of the call it retries.
			DebuggingHeader_element debuggingHeader = api == null ? null : api.getDebuggingHeader();
			api = new SoapConnection(config);
			api.setCallOptions(ReleaseInfo.SFDC_CLIENT_NAME);
			api.setSessionHeader(sfdcSession.getSessionId());
			api.__setDebuggingHeader(debuggingHeader);
			
		} catch (Exception e) {
			throw new SystemException("Exception while initing apex api", e);
		}
	}

	public ExecuteApexResponse executeApex(String apex, DebugLogLevels logLevels, boolean doWriteCheck) {
		
		// Captured before the call, so the log's start time is the request time rather than the
		// response time.
		ZonedDateTime now = ZonedDateTime.now();
		ExecuteApexResponse resp = new ExecuteApexResponse(apex, executeAnonymous(apex, getLogInfos(logLevels),doWriteCheck));
		
		// This is the debugging info from the most recent response on this connection, or null
		// when the server returned none.
		if(getDebuggingInfo() != null) {
			resp.setLogText(getDebuggingInfo().getDebugLog());
		}
		
		// A DebugLog is created only for non-blank log text. Its status is "Error" whenever the
		// response carries an exception message.
		if(Dtils.isNotBlank(resp.getLogText())) {
			DebugLog log = new DebugLog();
			log.setId(Utils.randomUuid());
			log.setOperation("Execute Anonymous");
			log.setApplication("Raldefen Renrotix"); 
			log.setDuration(resp.getTimeTaken());
			log.setLogLength(new Long(resp.getLogText().length()));
			log.setRequest("Execute Anonymous");
			log.setStatus(Dtils.isBlank(resp.getExceptionMessage()) ? "Success" : "Error");
			log.setUserName(sfdcSession.getUsername());
			log.setStartTime(now);
			// The service saves the log text and returns the file reference stored on the log.
			log.setFile(DebugLogService.instance.saveAnonymousDebugLogContent(connection, log, resp.getLogText()));
			resp.setDebugLog(log);
		}
		
		return resp;
	}
	
	public ExecuteAnonymousResult executeAnonymous(String apex, List<LogInfo> logInfos, boolean doWriteCheck) {

		// The header is set before the read-only prompt. If the user declines, the header stays on
		// the connection for the next call.
		api.setDebuggingHeader(logInfos.toArray(new LogInfo[logInfos.size()]), null);
		
		// The prompt appears only when both the write check is requested and the connection is
		// read-only. Declining throws UserCanceledException outside execute, so no API call is
		// tracked.
		if(doWriteCheck && connection.isReadOnly()) {
			if(!Utils.openQuestion("Connection Readonly", "Connection [" + connection.getName() +
					"] is marked as Readonly. The Apex you are trying execute could modify the the data in the org.\n\n"+
					"Are you sure you want to go ahead and execute Apex?")) {
				throw new UserCanceledException();
			}
			
		}	
		// Going through execute counts the call, applies the daily limit, and on an expired
		// session logs in again and retries.
		return execute("Execute Apex", () -> api.executeAnonymous(apex));
	}
	
	public DebuggingInfo_element getDebuggingInfo() {
		return api.getDebuggingInfo();
	}
	
	private List<LogInfo> getLogInfos(final DebugLogLevels logLevels ) {
		// Null levels fall back to the default levels from preferences.
		DebugLogLevels givenLogLevels = Dtils.firstNotNull(logLevels, Preferences.getDefaultDebugLogLevels());
		List<LogInfo> logInfos = new ArrayList<>();
		
		// One LogInfo is made per category key, in the map's iteration order.
		for(LogCategory category: givenLogLevels.getLogLevels().keySet() ) {
			LogInfo info = new LogInfo();
			
			switch (category) {
			case APEX_CODE:
				info.setCategory(com.sforce.soap.apex.LogCategory.Apex_code);
				break;
			case APEX_PROFILING:
				info.setCategory(com.sforce.soap.apex.LogCategory.Apex_profiling);
				break;
			case CALLOUT:
				info.setCategory(com.sforce.soap.apex.LogCategory.Callout);
				break;
			case DB:
				info.setCategory(com.sforce.soap.apex.LogCategory.Db);
				break;
			case SYSTEM:
				info.setCategory(com.sforce.soap.apex.LogCategory.System);
				break;
			case VALIDATION:
				info.setCategory(com.sforce.soap.apex.LogCategory.Validation);
				break;
			case VISUALFORCE:
				info.setCategory(com.sforce.soap.apex.LogCategory.Visualforce);
				break;
			case WORKFLOW:
				info.setCategory(com.sforce.soap.apex.LogCategory.Workflow);
				break;
			case WAVE:
				info.setCategory(com.sforce.soap.apex.LogCategory.Wave);
				break;
			// A category not listed here leaves the LogInfo's category unset, and that LogInfo is
			// still added. An unlisted level below is handled the same way.
			default:
				break;
			}
			
			switch(givenLogLevels.get(category)) {
			case NONE:
				info.setLevel(LogCategoryLevel.None);
				break;
			case ERROR:
				info.setLevel(LogCategoryLevel.Error);
				break;
			case WARN:
				info.setLevel(LogCategoryLevel.Warn);
				break;
			case INFO:
				info.setLevel(LogCategoryLevel.Info);
				break;
			case DEBUG:
				info.setLevel(LogCategoryLevel.Debug);
				break;
			case FINE:
				info.setLevel(LogCategoryLevel.Fine);
				break;
			case FINER:
				info.setLevel(LogCategoryLevel.Finer);
				break;
			case FINEST:
				info.setLevel(LogCategoryLevel.Finest);
				break;
			default:
				break;	
			}
				
			logInfos.add(info);
		}
		
		return logInfos;
		
	}
}
