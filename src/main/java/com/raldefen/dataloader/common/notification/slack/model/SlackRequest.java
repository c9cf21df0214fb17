/*
 * Top-level Slack message payload: a text plus an ordered list of attachments. newAttachment
 * creates an attachment, appends it and returns it. Because the list holds that same object,
 * whatever the caller sets on it afterwards appears in the request.
 */
package com.raldefen.dataloader.common.notification.slack.model;

import java.util.ArrayList;
import java.util.List;

public class SlackRequest {
    
    String text;
    List<SlackAttachment> attachments = new ArrayList<>();
    
    /**
     * Adds a new attachment to this slack request and returns it
     */
    public SlackAttachment newAttachment() {
        SlackAttachment att = new SlackAttachment();
        attachments.add(att);
        return att;
    }
    
    public String getText() {
        return text;
    }
    
    public SlackRequest setText(String text) {
        this.text = text;
        return this;
    }
    
    public List<SlackAttachment> getAttachments() {
        return attachments;
    }
    
    public SlackRequest setAttachments(List<SlackAttachment> attachments) {
        this.attachments = attachments;
        return this;
    }
    
}
