/*
 * Carries a list of share members as its data, with a plain getter and setter and no null handling
 * or copying.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;
import com.norraria.lib.web.webmodel.ShareMemberObject;

import java.util.List;

public class ShareMemberIndexResponse extends BaseResponseModel {

    private List<ShareMemberObject> data;

    public List<ShareMemberObject> getData() {
        return data;
    }

    public void setData(List<ShareMemberObject> data) {
        this.data = data;
    }
}
