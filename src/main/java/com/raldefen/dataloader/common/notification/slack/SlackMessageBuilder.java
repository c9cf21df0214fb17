/*
 * Builds the JSON body for a Slack webhook post from a dataload run. It writes one headline with
 * the run's status, then adds one attachment per step holding its status, message, start and
 * finish times, and its counts when stats are present. Each attachment is coloured by the step's
 * run status. JsonMapper serializes the request model and the result is returned as a string; the
 * builder keeps no state between calls.
 */
package com.raldefen.dataloader.common.notification.slack;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.notification.slack.model.SlackAttachment;
import com.raldefen.dataloader.common.notification.slack.model.SlackRequest;

import java.time.ZonedDateTime;

public class SlackMessageBuilder {

    public String buildMessage(DataloadRun run) {
        SlackRequest req = new SlackRequest();

        req.setText("Execution of dataload [" + run.getDataload().getName() + "] " + getTitleStatus(run));

        // Steps are read in the dataload's order, and each one adds exactly one attachment.
        for (DataloadStep step : run.getDataload().getSteps()) {
            SlackAttachment att = req.newAttachment();

            att.setColor(getSlackColor(step));
            // getIndex is zero-based, so index 0 is shown as "Step# 1".
            att.setTitle("Step# " + (step.getIndex() + 1) + " [" + step.getName() + "]");
            // ts is the build time, not the step's start or finish, so all attachments carry about
            // the same timestamp.
            att.setTs(ZonedDateTime.now().toInstant().getEpochSecond());

            // A step with no run status gets empty text instead of a null field.
            att.addField("Status", step.getRun_status() == null ? "" : step.getRun_status().getLabel());
            att.addField("Message", Dtils.emptyIfNull(step.getRun_message()));
            att.addField("Started At", Dtils.emptyIfNull(TypeUtils.toString(step.getStarted_at(), "EEE MMM dd yyyy h:mm:ss a z")));
            att.addField("Finished At", Dtils.emptyIfNull(TypeUtils.toString(step.getCompleted_at(), "EEE MMM dd yyyy h:mm:ss a z")));

            // A negative total leaves out all five count fields, while a total of zero still shows
            // them.
            if (step.getStats() != null && step.getStats().getTotal() >= 0) {
                att.addField("Total", step.getStats().getTotal());
                att.addField("Processed", step.getStats().getDone());
                att.addField("Success", step.getStats().getSuccess());
                att.addField("Errored", step.getStats().getErrors());
                att.addField("Skipped", step.getStats().getSkipped());
            }
        }

        String jsonString = JsonMapper.INSTANCE.toJsonUnchecked(req);
        // replace "s_short" to "short"
        jsonString = jsonString.replace("s_short", "short");
        // short is a Java keyword, so the rename is done on the serialized text rather than on the
        // model.
        return jsonString;
    }

    private String getTitleStatus(DataloadRun run) {
        // A run with no status is headlined as Unknown.
        return run.getStatus() == null ? "Unknown" : run.getStatus().getLabel();
    }

    private String getSlackColor(DataloadStep step) {
        if (step.getRun_status() == null) {
            // A step with no status gets an empty colour string rather than null.
            return "";
        } else if (step.getRun_status().isCancelled() || step.getRun_status().isCompletedWithErrors()) {
            return "warning";
        } else if (step.getRun_status().isErrored()) {
            return "danger";
        } else {
            return "good";
        }
    }
}
