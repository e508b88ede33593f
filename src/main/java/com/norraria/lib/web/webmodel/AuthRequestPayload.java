/*
 * Builds the login request body from a username, secret, app key and token secret. Gson writes
 * appKey, tokenSecret and newDevice under the snake_case keys given by their annotations, and the
 * other fields under their own names. Device details are optional. They are attached through the
 * inner DevicePayload class, which must be created from an existing AuthRequestPayload as auth.new
 * DevicePayload(...) and then passed to setNewDevice.
 */
package com.norraria.lib.web.webmodel;

import com.google.gson.annotations.SerializedName;

public class AuthRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = -5443125804157788014L;

    private String username;
    private String secret;

    /**
     * Gson reads and writes this field under the JSON key app_key instead of appKey.
     */
    @SerializedName("app_key")
    private String appKey;

    /**
     * Gson maps this field to the JSON key token_secret.
     */
    @SerializedName("token_secret")
    private String tokenSecret;

    /**
     * The constructor doesn't set this, so every request sends the string "0" unless setPartner_id
     * replaces it.
     */
    private String partner_id = "0";

    /**
     * Stays null unless setNewDevice is called, so a plain login carries no device block.
     */
    @SerializedName("new_device")
    private DevicePayload newDevice;

    /**
     * Sets only the four credential fields; partner_id keeps its "0" default and newDevice stays
     * null.
     */
    public AuthRequestPayload(String username, String secret, String appKey,
            String tokenSecret) {
        super();
        this.username = username;
        this.secret = secret;
        this.appKey = appKey;
        this.tokenSecret = tokenSecret;
    }

    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getSecret() {
        return secret;
    }
    public String getAppKey() {
        return appKey;
    }
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
    public String getTokenSecret() {
        return tokenSecret;
    }
    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }
    public DevicePayload getNewDevice() {
        return newDevice;
    }
    public void setNewDevice(DevicePayload newDevice) {
        this.newDevice = newDevice;
    }


    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getPartner_id() {
        return partner_id;
    }

    public void setPartner_id(String partner_id) {
        this.partner_id = partner_id;
    }

    /**
     * Non-static inner class, so each instance is bound to the AuthRequestPayload it was created
     * from.
     */
    public class DevicePayload {

        private String device_name;
        private String device_type;
        private String computer_identify;
        private String mac_address;
        private String app_version;
        /**
         * The constructor leaves this out, so every device reports "android" unless
         * setOperating_system changes it.
         */
        private String operating_system = "android";

        /**
         * Stores the five values unchanged; operating_system keeps its default.
         */
        public DevicePayload(String device_name, String device_type,
                String computer_identify, String mac_address,
                String app_version) {
            this.device_name = device_name;
            this.device_type = device_type;
            this.computer_identify = computer_identify;
            this.mac_address = mac_address;
            this.app_version = app_version;
        }

        public String getDevice_name() {
            return device_name;
        }

        public void setDevice_name(String device_name) {
            this.device_name = device_name;
        }

        public String getDevice_type() {
            return device_type;
        }

        public void setDevice_type(String device_type) {
            this.device_type = device_type;
        }

        public String getComputer_identify() {
            return computer_identify;
        }

        public void setComputer_identify(String computer_identify) {
            this.computer_identify = computer_identify;
        }

        public String getMac_address() {
            return mac_address;
        }

        public void setMac_address(String mac_address) {
            this.mac_address = mac_address;
        }

        public String getApp_version() {
            return app_version;
        }

        public void setApp_version(String app_version) {
            this.app_version = app_version;
        }

        public String getOperating_system() {
            return operating_system;
        }

        public void setOperating_system(String operating_system) {
            this.operating_system = operating_system;
        }

    }

}
