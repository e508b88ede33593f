/*
 * Carries one dialog request: its BusEventType, optionally the PushMessage behind it, and optional
 * custom title, message and extra text. Type and push are fixed at construction; the text fields
 * and the consumed flag can be changed afterward.
 */
package com.norraria.lib.model;

/**
 * A request to show a dialog, posted sticky on the EventBus and shown by the activity in front.
 * The dialog marks it consumed once it is closed.
 */
public class BusEvent {

    public static enum BusEventType {
        Alert,
        EnableBackup,
        ExpiredAccess,
        ExpiredUpload,
        OutOfSpace,
        Notification,
        Update
    }

    private BusEventType eventType;
    private PushMessage push;
    /**
     * Starts false; because the event is sticky, this flag separates a request already handled
     * from a new one.
     */
    private boolean consumed;
    /**
     * These three stay null until their setters are called.
     */
    private String customTitle;
    private String customMessage;
    private String extraData;

    /**
     * Leaves push null, so callers of getPush must allow for that.
     */
    public BusEvent(BusEventType eventType) {
        this.eventType = eventType;
    }

    public BusEvent(BusEventType eventType, PushMessage push) {
        this.eventType = eventType;
        this.push = push;
    }

    public BusEventType getEventType() {
        return eventType;
    }

    public PushMessage getPush() {
        return push;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
