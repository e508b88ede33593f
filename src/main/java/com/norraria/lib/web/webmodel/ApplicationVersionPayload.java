/*
 * Carries an application name and a partner id for a request; both stay null until their setters
 * are called, since there is no constructor.
 */
package com.norraria.lib.web.webmodel;

public class ApplicationVersionPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 3653165235451977087L;

    private String application;
    private String partner_id;

    public String getApplication() {
        return application;
    }
    public void setApplication(String application) {
        this.application = application;
    }
    public String getPartner_id() {
        return partner_id;
    }
    public void setPartner_id(String partner_id) {
        this.partner_id = partner_id;
    }

}
