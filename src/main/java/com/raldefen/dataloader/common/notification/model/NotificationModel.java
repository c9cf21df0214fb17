/*
 * Top-level notification payload holding a subject, a summary and the dataload details.
 * EmailNotificationHandler uses the subject as the email subject and hands the whole model to its
 * message builder. SlackNotificationHandler does not read it.
 */
package com.raldefen.dataloader.common.notification.model;

import com.raldefen.common.core.json.JsonSerializable;

public class NotificationModel implements JsonSerializable {
    private NotificationDataload dataload;
    private String subject;
    private String summary;

    public NotificationDataload getDataload() {
        return dataload;
    }

    public NotificationModel setDataload(NotificationDataload dataload) {
        this.dataload = dataload;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public NotificationModel setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getSummary() {
        return summary;
    }

    public NotificationModel setSummary(String summary) {
        this.summary = summary;
        return this;
    }
}
