/*
 * Carries one email to send: a recipient, a subject, and either a ready body or a template name
 * with its parameters. Setters return the request itself so calls can be chained. EmailService
 * renders the template into body before posting, while EmailNotificationHandler fills body
 * directly.
 */
package com.raldefen.dataloader.common.notification.email.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.SkipObfuscation;

@SkipObfuscation
public class SendEmailRequest implements JsonSerializable {
    /**
     * Name of a file under email-templates/ on the classpath; when it is non-null, EmailService
     * replaces body with its rendering.
     */
    private String template;
    /**
     * Data object applied to the template; it is not read when template is null.
     */
    private Object templateParams;

    private String to;
    private String subject;
    private String body;
    /**
     * Defaults to true, so a request built without setHtml is marked as HTML.
     */
    private boolean html   = true;

    public String getTemplate() {
        return template;
    }

    public SendEmailRequest setTemplate(String template) {
        this.template = template;
        return this;
    }

    public Object getTemplateParams() {
        return templateParams;
    }

    public SendEmailRequest setTemplateParams(Object templateParams) {
        this.templateParams = templateParams;
        return this;
    }

    public String getTo() {
        return to;
    }

    public SendEmailRequest setTo(String to) {
        this.to = to;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public SendEmailRequest setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public SendEmailRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public boolean isHtml() {
        return html;
    }

    public SendEmailRequest setHtml(boolean html) {
        this.html = html;
        return this;
    }
}
