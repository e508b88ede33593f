/*
 * Carries a partner id and a get_app_config flag that starts true; partner_id stays null until
 * set.
 */
package com.norraria.lib.web.webmodel;

public class ResellerSkinRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private boolean get_app_config = true;
    private String partner_id;

    public boolean isGet_app_config() {
        return get_app_config;
    }
    public void setGet_app_config(boolean get_app_config) {
        this.get_app_config = get_app_config;
    }
    public String getPartner_id() {
        return partner_id;
    }
    public void setPartner_id(String partner_id) {
        this.partner_id = partner_id;
    }

}
