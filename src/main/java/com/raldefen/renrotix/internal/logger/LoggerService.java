package com.raldefen.renrotix.internal.logger;

import com.google.common.base.Throwables;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.settings.SettingsService;

import java.net.InetAddress;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs errors and collects usage statistics. Errors are uploaded to the product server's error
 * URL and page statistics are sent to its stats URL when the session closes, each only while
 * enabled in the settings. Uploads run on one background thread; errors raised on that thread
 * are only logged, so a failing upload never reports itself again.
 */
public class LoggerService {

	private static final Logger logger = LoggerFactory.getLogger(LoggerService.class);

	public static final LoggerService INSTANCE = new LoggerService();

	/**
	 * At most this many distinct errors are uploaded per session.
	 */
	private static final int MAX_ERROR_UPLOADS = 50;

	private ExecutorService sender = newSender();
	private volatile Thread senderThread;

	private volatile boolean usageStatsEnabled;
	private volatile boolean errorStatsEnabled;

	private ZonedDateTime sessionStart = ZonedDateTime.now();
	private final Map<String, Integer> pageCounts = new ConcurrentHashMap<>();
	private final Set<String> uploadedErrors = ConcurrentHashMap.newKeySet();

	private LoggerService() {
	}

	private ExecutorService newSender() {
		return Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "Renrotix Logger");
			t.setDaemon(true);
			senderThread = t;
			return t;
		});
	}

	/**
	 * Reads the settings again, so it is also called after they change.
	 */
	public void init() {
		usageStatsEnabled = SettingsService.INSTANCE.isUsageStatsEnabled();
		errorStatsEnabled = SettingsService.INSTANCE.isErrorsStatsEnabled();
		if (sender.isShutdown()) {
			sender = newSender();
		}
	}

	public void trackPage(Class<?> page) {
		if (page != null) {
			trackPage(page.getSimpleName());
		}
	}

	public void trackPage(String page) {
		if (usageStatsEnabled && page != null) {
			pageCounts.merge(page, 1, Integer::sum);
		}
	}

	public void error(String message, Throwable e) {
		trackError(message, e);
	}

	/**
	 * Cancellations by the user are not errors and are ignored.
	 */
	public void trackError(String message, Throwable e) {
		if (e instanceof UserCanceledException) {
			return;
		}
		logger.error(message, e);
		if (!errorStatsEnabled || Thread.currentThread() == senderThread || uploadedErrors.size() >= MAX_ERROR_UPLOADS) {
			return;
		}
		String stacktrace = e == null ? "" : Throwables.getStackTraceAsString(e);
		if (!uploadedErrors.add(message + stacktrace)) {
			return;
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("appVersion", ReleaseInfo.VERSION_STRING);
		body.put("time", ZonedDateTime.now().toString());
		body.put("message", message);
		body.put("exception", e == null ? null : e.toString());
		body.put("stacktrace", stacktrace);
		post(() -> Urls.INSTANCE.getErrorUploadUrl(), body);
	}

	private void post(Supplier<String> url, Map<String, Object> body) {
		try {
			sender.execute(() -> {
				try {
					RestClient.INSTANCE.httpPostUnchecked(url.get(), body);
				} catch (Throwable t) {
					logger.debug("Could not send to the server: " + t);
				}
			});
		} catch (Exception e) {
			logger.debug("Logger is closed, not sending: " + e);
		}
	}

	/**
	 * The local address of this machine, or null when it cannot be found.
	 */
	public String getUserIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends the session's page statistics and waits a few seconds for pending uploads.
	 */
	public void close() {
		if (usageStatsEnabled && !pageCounts.isEmpty()) {
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("appVersion", ReleaseInfo.VERSION_STRING);
			body.put("sessionStart", sessionStart.toString());
			body.put("sessionEnd", ZonedDateTime.now().toString());
			body.put("pages", new LinkedHashMap<>(pageCounts));
			post(() -> Urls.INSTANCE.getStatsCollectUrl(), body);
			pageCounts.clear();
		}
		sender.shutdown();
		try {
			sender.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		sessionStart = ZonedDateTime.now();
	}
}
