package com.norraria.lib.model;

import android.os.Bundle;

/**
 * A push message of this app, read from the extras of the received push.
 */
public class PushMessage {

    /**
     * The extras keys of a push. The type value is the name of a PushMessageType, e.g. "Expiry".
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_ENDPOINT = "endpoint";

    public static enum PushMessageType {
        Expiry
    }

    private PushMessageType type;
    private String userID;
    private String body;
    private String endpoint;

    /**
     * Returns null when the extras carry no type or a type this app does not know.
     */
    public static PushMessage fromBundle(Bundle extras) {
        String type = extras.getString(EXTRA_TYPE);
        if (type == null) {
            return null;
        }

        PushMessage message = new PushMessage();
        try {
            message.type = PushMessageType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
        message.userID = extras.getString(EXTRA_USER_ID);
        message.body = extras.getString(EXTRA_BODY);
        message.endpoint = extras.getString(EXTRA_ENDPOINT);
        return message;
    }

    public PushMessageType getType() {
        return type;
    }

    public String getUserID() {
        return userID;
    }

    public String getBody() {
        return body;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
