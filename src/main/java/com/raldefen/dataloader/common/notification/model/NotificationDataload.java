/*
 * Holds the display values for one dataload run in a notification: name, from and to, overall
 * status with its icon, and the per-step rows. Every setter returns this for chaining. Values are
 * stored exactly as given, with no checks.
 */
package com.raldefen.dataloader.common.notification.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.List;

public class NotificationDataload implements JsonSerializable {
    private String name;
    private String from;
    private String to;
    private String status;
    private String statusIcon;
    /**
     * The setter stores the caller's list itself, so later changes to that list show through this
     * object.
     */
    private List<NotificationStep> steps;

    public String getName() {
        return name;
    }

    public NotificationDataload setName(String name) {
        this.name = name;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public NotificationDataload setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getTo() {
        return to;
    }

    public NotificationDataload setTo(String to) {
        this.to = to;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public NotificationDataload setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatusIcon() {
        return statusIcon;
    }

    public NotificationDataload setStatusIcon(String statusIcon) {
        this.statusIcon = statusIcon;
        return this;
    }

    public List<NotificationStep> getSteps() {
        return steps;
    }

    public NotificationDataload setSteps(List<NotificationStep> steps) {
        this.steps = steps;
        return this;
    }
}
