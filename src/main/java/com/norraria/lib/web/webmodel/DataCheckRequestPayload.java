/*
 * Sends a list of check keys that starts with the one key given to the constructor. Callers can
 * add more through the returned live list, or swap the whole list with setCheck_keys.
 */
package com.norraria.lib.web.webmodel;

import java.util.ArrayList;
import java.util.List;

public class DataCheckRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private List<String> check_keys = new ArrayList<String>();

    /**
     * For example, new DataCheckRequestPayload("k1") yields check_keys ["k1"]; a null argument is
     * added as a null element.
     */
    public DataCheckRequestPayload(String singleCheckKey) {
        this.check_keys.add(singleCheckKey);
    }

    public List<String> getCheck_keys() {
        return check_keys;
    }

    public void setCheck_keys(List<String> check_keys) {
        this.check_keys = check_keys;
    }


}
