/*
 * Carries one share object as its data and returns the same reference that was set, or null if
 * none was.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;
import com.norraria.lib.web.webmodel.ShareObject;

public class ShareUpdateResponse extends BaseResponseModel {
    private ShareObject data;

    public ShareObject getData() {
        return data;
    }

    public void setData(ShareObject data) {
        this.data = data;
    }
}
