/*
 * Holds one step's row in a notification: its number, name, type, status with icon, message,
 * elapsed time, totals and errors. Every value except the step number is kept as a preformatted
 * string, and setters return this for chaining. Unlike NotificationDataload and NotificationModel,
 * it does not implement JsonSerializable.
 */
package com.raldefen.dataloader.common.notification.model;

public class NotificationStep {
    /**
     * A primitive int, so an unset step number reads as 0 rather than null.
     */
    private int stepNum;
    private String name;
    private String type;
    private String status;
    private String statusIcon;
    private String message;
    /**
     * Kept as text, so any formatting of the duration has to happen before it is set.
     */
    private String elapsedTime;
    /**
     * Counts arrive already formatted into one string rather than as separate numbers.
     */
    private String totals;
    private String errors;

    public int getStepNum() {
        return stepNum;
    }

    public NotificationStep setStepNum(int stepNum) {
        this.stepNum = stepNum;
        return this;
    }

    public String getName() {
        return name;
    }

    public NotificationStep setName(String name) {
        this.name = name;
        return this;
    }

    public String getType() {
        return type;
    }

    public NotificationStep setType(String type) {
        this.type = type;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public NotificationStep setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatusIcon() {
        return statusIcon;
    }

    public NotificationStep setStatusIcon(String statusIcon) {
        this.statusIcon = statusIcon;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public NotificationStep setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public NotificationStep setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
        return this;
    }

    public String getTotals() {
        return totals;
    }

    public NotificationStep setTotals(String totals) {
        this.totals = totals;
        return this;
    }

    public String getErrors() {
        return errors;
    }

    public NotificationStep setErrors(String errors) {
        this.errors = errors;
        return this;
    }
}
