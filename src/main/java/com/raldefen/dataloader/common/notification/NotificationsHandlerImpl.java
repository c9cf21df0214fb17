/*
 * Sends a dataload run's status to Slack and email handlers once it has decided a message is due.
 * notify exits early when the run, its dataload or its notifications config is missing, or when
 * the run is completed and notify_on_completion is off. Unless a model is passed in, it builds one
 * from the run: dataload name, UTC start and end times, status label and icon URL, one entry per
 * step, and a subject line. The same model then goes to the Slack handler and then to the email
 * handler.
 */
package com.raldefen.dataloader.common.notification;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.notification.email.EmailNotificationHandler;
import com.raldefen.dataloader.common.notification.model.NotificationDataload;
import com.raldefen.dataloader.common.notification.model.NotificationModel;
import com.raldefen.dataloader.common.notification.model.NotificationStep;
import com.raldefen.dataloader.common.notification.slack.SlackNotificationHandler;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsHandlerImpl implements NotificationsHandler {
	private static final Logger logger = LoggerFactory.getLogger(NotificationsHandlerImpl.class);

	private SlackNotificationHandler slackHandler = new SlackNotificationHandler();
	private EmailNotificationHandler emailHandler = new EmailNotificationHandler();
	/**
	 * Prefix for status icon images; getStatusIcon appends "status-", the icon name, a dash, the
	 * pixel size and ".png".
	 */
	private String statusIconBaseUrl = "https://static-assets.example/images/status/";

	@Override
	public void notify(DataloadRun run, NotificationModel model) {
		// Nothing is sent when the run, its dataload or its notifications config is missing.
		if (run == null || run.getDataload() == null || run.getDataload().getNotifications() == null) {
			logger.info("Notifications are not defined hence not notifying");
			return;
		}
		// The status must be non-null here. Only a status whose isCompleted() is true is subject
		// to the notify_on_completion switch; any other status is notified.
		if (run.getStatus().isCompleted()) {

			if (!run.getDataload().getNotifications().isNotify_on_completion()) {
				logger.info("Run completed successfully and notify on success is not enabled so not notifying");
				return;
			}
		}

		// A model from the caller is sent as given; one is built from the run only when none was
		// passed.
		if (model == null) {
			model = createNotificationModel(run);
		}

		logger.info("Notifying the run status using config " + run.getDataload().getNotifications());

		// Slack is called before email, so an exception thrown by the Slack handler leaves the
		// email unsent.
		slackHandler.notify(run, model);

		emailHandler.notify(run, model);
	}

	private NotificationModel createNotificationModel(DataloadRun run) {
		NotificationDataload dataload = new NotificationDataload();
		dataload.setName(run.getDataload().getName());
		dataload.setFrom(formatDate(run.getStarted_at()));
		dataload.setTo(formatDate(run.getCompleted_at()));
		dataload.setStatus(run.getStatus().getLabel());
		// Run icons use size 24 and step icons use size 16.
		dataload.setStatusIcon(getStatusIcon(run.getStatus(), 24));

		dataload.setSteps(run.getDataload().getSteps().stream()
										.map(this::createNotificationStep)
										.collect(Collectors.toList()));

		return new NotificationModel()
						.setDataload(dataload)
						.setSubject(getSubject(run));
	}

	private String getStatusIcon(RunStatus status, int size) {
		if (status == null)
			return null;
		String iconName = "";
		// completed and success share the success icon, and completed_with_errors maps to warning.
		// Any other status, such as created or processing, gives null. For example, error at size
		// 24 yields the base prefix plus "status-error-24.png".
		switch (status) {
		case completed:
		case success:
			iconName = "success";
			break;
		case error:
			iconName = "error";
			break;
		case cancelled:
			iconName = "cancelled";
			break;
		case completed_with_errors:
			iconName = "warning";
			break;
		default:
			return null;
		}
		
		return statusIconBaseUrl + "status-" + iconName + "-" + size + ".png";
	}

	private NotificationStep createNotificationStep(DataloadStep step) {
		NotificationStep nstep = new NotificationStep();
		nstep.setElapsedTime(getElapsedTime(step));

		if (step.getStats() != null) {
			// Errors and totals are filled in only when stats exist and the total is above zero,
			// so a step that handled no records shows neither.
			if(step.getStats().getTotal() > 0) {
				nstep.setErrors(step.getStats().getErrors() + "");
				nstep.setTotals(step.getStats().getTotal() + "");
			}
		}

		nstep.setName(step.getName());
		nstep.setStatus(step.getRun_status() == null ? null : step.getRun_status().getLabel());
		nstep.setStatusIcon(getStatusIcon(step.getRun_status(), 16));
		nstep.setMessage(step.getRun_message());
		// The index is zero-based, so the first step is shown as step 1.
		nstep.setStepNum(step.getIndex() + 1);
		nstep.setType(step.getType().getLabel());
		
		return nstep;
	}

	private String getElapsedTime(DataloadStep step) {
		if (step.getCompleted_at() == null || step.getStarted_at() == null)
			return null;

		// Splits the millisecond gap into whole days, hours, minutes and seconds, dropping
		// leftover milliseconds and skipping zero units. For example, 90061000 ms gives "1d 1h 1m
		// 1s" and 3600500 ms gives "1h". When no unit is non-zero, as with a gap under a second or
		// a negative gap, the empty string is passed to Dtils.firstNotBlank with "< 1s" as the
		// alternative.
		long different = step.getCompleted_at().toInstant().toEpochMilli() - step.getStarted_at().toInstant().toEpochMilli();


		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long daysInMilli = hoursInMilli * 24;

		long elapsedDays = different / daysInMilli;
		different = different % daysInMilli;

		long elapsedHours = different / hoursInMilli;
		different = different % hoursInMilli;

		long elapsedMinutes = different / minutesInMilli;
		different = different % minutesInMilli;

		long elapsedSeconds = different / secondsInMilli;

		List<String> parts = new ArrayList<>();

		if (elapsedDays > 0) {
			parts.add(elapsedDays + "d");
		}

		if (elapsedHours > 0) {
			parts.add(elapsedHours + "h");
		}

		if (elapsedMinutes > 0) {
			parts.add(elapsedMinutes + "m");
		}

		if (elapsedSeconds > 0) {
			parts.add(elapsedSeconds + "s");
		}

		String elapsed = parts.stream().collect(Collectors.joining(" "));

		return Dtils.firstNotBlank(elapsed, "< 1s");
	}

	private String getSubject(DataloadRun run) {
		String sub = "Renrotix Dataloader - Dataload [" + run.getDataload().getName() + "] ";

		// A success run reads "Completed" in the subject; the other listed statuses use their
		// label, and any unlisted status returns null.
		switch (run.getStatus()) {
		case created:
		case processing:
		case completed:
		case error:
		case cancelled:
		case completed_with_errors:
			return sub + run.getStatus().getLabel();
		case success:
			return sub + "Completed";
		default:
			return null;
		}
	}

	/**
	 * Renders the month abbreviation, a two-digit day and 12-hour time with AM/PM, always in UTC
	 * whatever the value's own zone. dt must not be null, because DateTimeFormatter.format rejects
	 * null.
	 */
	private String formatDate(ZonedDateTime dt) {
		return DateTimeFormatter
							.ofPattern("MMM dd h:mm:ss a")
							.withZone(ZoneId.of("Z"))
							.format(dt);
	}
}
