/*
 * Holds one Slack message attachment as a mutable bean whose field names follow Slack's snake_case
 * JSON keys. Its fluent setters return the same instance so calls can be chained. addField(String,
 * Object) turns the value into text, marks the field short and appends it to the fields list. The
 * color helpers map to Slack's named colors danger, good and warning. Footer, footer icon,
 * sub_type and username start with fixed defaults that the setters can replace.
 */
package com.raldefen.dataloader.common.notification.slack.model;

import java.util.ArrayList;
import java.util.List;

public class SlackAttachment {
    
    String color;
    String title;
    String title_link;
    /**
     * Starts empty and addField appends here. After setFields, the caller's own list is the one
     * that grows, and setting null makes the next addField throw NullPointerException.
     */
    List<SlackField> fields = new ArrayList<>();
    /**
     * The footer, footer icon, sub_type and username defaults go out with every attachment unless
     * a setter replaces them.
     */
    String footer = "<https://www.vendor.example/products/app|Posted by Renrotix>";
    String footer_icon = "https://www.vendor.example/assets/scheduleforce-logo-32.png";
    /**
     * Has no default, so it stays null until setTs is called.
     */
    Long ts;
    String sub_type = "bot_message";
    String username = "Renrotix";
    
    /**
     * Add the given field.
     */
    public SlackAttachment addField(SlackField field) {
        fields.add(field);
        return this;
    }
    
    /**
     * Add a field with specified title and value.
     */
    public SlackAttachment addField(String title, Object value) {
        // Builds a short field through createField and hands it to addField(SlackField), so both
        // overloads share the same append and chaining.
        return addField(createField(title, value));
    }
    
    // Create a field with specified title and value
    private SlackField createField(String title, Object value) {
        SlackField fld = new SlackField();
        fld.title = title;
        // String.valueOf renders any object through toString and turns null into the text null.
        // For example, addField("Rows", 42) stores "42".
        fld.value = String.valueOf(value);
        // Every field made here is short; a full-width field has to be built by hand and passed to
        // addField(SlackField).
        fld.s_short = true;
        return fld;
    }
    
    /**
     * Set the text color on the side of the slack alerts to red.
     */
    public SlackAttachment setColorError() {
        return setColor("danger");
    }
    
    /**
     * Set the text color on the side of the slack alerts to green.
     */
    public SlackAttachment setColorSuccess() {
        return setColor("good");
    }
    
    /**
     * Set the text color on the side of the slack alerts to yellow/orange.
     */
    public SlackAttachment setColorWarning() {
        return setColor("warning");
    }
    
    public String getColor() {
        return color;
    }
    
    public SlackAttachment setColor(String color) {
        this.color = color;
        return this;
    }
    
    public String getTitle() {
        return title;
    }
    
    public SlackAttachment setTitle(String title) {
        this.title = title;
        return this;
    }
    
    public String getTitle_link() {
        return title_link;
    }
    
    public SlackAttachment setTitle_link(String title_link) {
        this.title_link = title_link;
        return this;
    }
    
    public List<SlackField> getFields() {
        return fields;
    }
    
    public SlackAttachment setFields(List<SlackField> fields) {
        // Stores the given reference as is, so later addField calls change the caller's list.
        this.fields = fields;
        return this;
    }
    
    public String getFooter() {
        return footer;
    }
    
    public SlackAttachment setFooter(String footer) {
        this.footer = footer;
        return this;
    }
    
    public String getFooter_icon() {
        return footer_icon;
    }
    
    public SlackAttachment setFooter_icon(String footer_icon) {
        this.footer_icon = footer_icon;
        return this;
    }
    
    public Long getTs() {
        return ts;
    }
    
    public SlackAttachment setTs(Long ts) {
        this.ts = ts;
        return this;
    }
    
    public String getSub_type() {
        return sub_type;
    }
    
    public SlackAttachment setSub_type(String sub_type) {
        this.sub_type = sub_type;
        return this;
    }
    
    public String getUsername() {
        return username;
    }
    
    public SlackAttachment setUsername(String username) {
        this.username = username;
        return this;
    }
    
}
