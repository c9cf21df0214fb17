/*
 * Base for the WSC API wrappers. It holds the connection and session and routes every call through
 * execute, which times and logs the call, records it in ApiUsageService, enforces the daily limit
 * and maps failures with handleSoapException. On an InvalidSessionException it logs in again,
 * takes the new session, has the subclass rebuild its client through initApi, then retries. A
 * denial of Metadata API access marks the session as lacking that access before rethrowing.
 */
package com.raldefen.renrotix.internal.connection.wsc;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.sfdc.exception.MetadataApiAuthException;
import com.raldefen.renrotix.internal.connection.ApiUsageService;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.RaldefenException;
import com.raldefen.renrotix.internal.connection.InvalidCredentialsException;
import com.raldefen.renrotix.internal.connection.InvalidSessionException;
import com.raldefen.renrotix.internal.connection.PasswordExpiredException;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.utils.Utils;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.SoapFaultException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Abstract class with useful functionality for all SFDC (WSC) APIs 
 */
public abstract class SfdcBaseApi {
	
	private static final Logger logger = LoggerFactory.getLogger(SfdcBaseApi.class);
	
	/**
	 * This field is replaced after a re-login, so subclasses must read it at call time rather than
	 * keep a copy.
	 */
	protected SfdcSession sfdcSession;
	protected Connection connection;
	
	public SfdcBaseApi(Connection connection, SfdcSession sfdcSession) {
		this.sfdcSession = sfdcSession;
		this.connection = connection;
	}
	
	/**
	 * Adapts a CheckedRunnable to the Callable form. Failures are mapped inside the callable, and
	 * the metadata-access flag is cleared there as well.
	 */
	protected void execute(String name, CheckedRunnable runner) {
		execute(name, () -> {
			try {
				runner.run();
				return null;
			} catch (Throwable e) {
				RuntimeException ex = handleSoapException(e);
				if(ex instanceof MetadataApiAuthException) {
					sfdcSession.setHasMetadataApiAccess(false);
				}
				throw ex;
			}
		});
	}

	
	protected <T> T execute(String name, Callable<T> supplier) {
		Utils.ensureNotUiThread();
		
		StopWatch sw = new StopWatch();
		logger.info("Starting Rest Api [" + name + "]");

		try {

			// The call is tracked before the limit is checked, so a call rejected by the limit is
			// still counted.
			beforeExecute();
			trackApi(name);
			checkApiUsage();
			return supplier.call();

		} catch (Throwable e) {
			RuntimeException ex = handleSoapException(e);
			if(ex instanceof InvalidSessionException) {
		
				// session expired: log in again and retry the call
				connection.relogin();
				sfdcSession = connection.getSfdcSession();
				// initApi reads sfdcSession, so the field must be updated first or the client
				// would be rebuilt with the expired session.
				initApi();
				
				// The retry is recursive and goes through tracking, the limit check and the same
				// error handling again.
				return execute(name,supplier);
				
			} else if(ex instanceof MetadataApiAuthException) {
				sfdcSession.setHasMetadataApiAccess(false);
				throw ex;
			} else {
				throw ex;
			}
		} finally {
			// Runs on success and failure alike. After a retry, both the inner and the outer call
			// log a finish line.
			logger.info("Finished Rest Api [" + name + "] in " + sw.getTime() + "ms");
		}
	}
	
	private void checkApiUsage() {
		// A null or non-positive limit means unlimited.
		if(connection.getConnConfig().getUsageLimit() == null || connection.getConnConfig().getUsageLimit().intValue() <= 0  ) {
			return;
		}
		
		// The check is strictly greater: with a limit of 1000, usage of 1000 passes and 1001
		// throws.
		if(ApiUsageService.instance.getApiUsageToday(connection) > connection.getConnConfig().getUsageLimit().intValue()) {
			throw new BusinessException("Max API limit [" + connection.getConnConfig().getUsageLimit() +
					"] reached for connection [" + connection.getName() + "] for today. If you want to increase the limit, please right click on connection -> Edit and set new limit.");
		}
	}

	/**
	 * Hook that runs first in every execute call; it does nothing here.
	 */
	protected void beforeExecute() {
	}
	
	
	private void trackApi(String name) {
		// A null name skips usage tracking but not the limit check.
		if (name == null)
			return;

		ApiUsageService.instance.incrementApi(connection, name);
	}
	
	protected abstract void initApi();
	
	
	/**
	 * Returns RaldefenException and BusinessException unchanged. SOAP faults are mapped by fault
	 * code; LOGIN_MUST_USE_SECURITY_TOKEN is matched case-sensitively, unlike the other codes.
	 * Metadata access denial is detected from the message text, not the code. A non-SOAP error
	 * whose message contains "Failed to send request" becomes a connectivity BusinessException,
	 * and anything else becomes a SystemException.
	 */
	public static RuntimeException handleSoapException(Throwable e) {

		if(e instanceof RaldefenException) {
			return (RuntimeException) e;
		}
		if(e instanceof BusinessException) {
			return (RuntimeException) e;
		}
		if(e instanceof SoapFaultException) {
			String code = getErrorCode((SoapFaultException) e);
			String msg = getErrorMessage((SoapFaultException) e);
			if ("INVALID_SESSION_ID".equalsIgnoreCase(code)) {
				return new InvalidSessionException(msg);

			} else if ("INVALID_OPERATION_WITH_EXPIRED_PASSWORD".equalsIgnoreCase(code)) {
				return new PasswordExpiredException(null, msg);

			} else if ("INVALID_LOGIN".equalsIgnoreCase(code) || "LOGIN_MUST_USE_SECURITY_TOKEN".equals(code)) {
				return new InvalidCredentialsException(msg);

			} else if (msg.contains("INSUFFICIENT_ACCESS: use of the Metadata API")){
				return new MetadataApiAuthException(code, msg);

			}else {
				return new BusinessException(msg, e);
			}
		} else if(Dtils.emptyIfNull(e.getMessage()).contains("Failed to send request")) {
			return new BusinessException("Could not connect to Salesforce server. Please check your internet connection and try again.", e);
		} else {
			return new SystemException(e.toString(), e);
		}
	
	}
	
	private static String getErrorCode(SoapFaultException e) {
		 // Uses only the local part of the fault code's qualified name, so the namespace is
		 // ignored when matching codes.
		 return e.getFaultCode().getLocalPart();
	}

	
	
	/**
	 * Message precedence is partner ApiFault, then tooling ApiFault, then getMessage, then
	 * toString. The last fallback keeps the result from being null for the contains check in
	 * handleSoapException.
	 */
	private static String getErrorMessage(SoapFaultException e) {
		String message = null;

		if(e instanceof ApiFault) {
			message = ((ApiFault) e).getExceptionMessage();
		}
		
		if(e instanceof com.sforce.soap.tooling.fault.ApiFault) {
			message = ((com.sforce.soap.tooling.fault.ApiFault) e).getExceptionMessage();
		}
		
		if(Dtils.isBlank(message)) {
			message = e.getMessage();
		}
		
		if(Dtils.isBlank(message)) {
			message = e.toString();
		}
		
		return message;
	}

}
