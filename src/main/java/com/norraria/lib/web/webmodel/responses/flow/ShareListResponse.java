/*
 * Holds shares keyed by string and can hand them back as a list.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;
import com.norraria.lib.web.webmodel.ShareObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareListResponse extends BaseResponseModel {

    private HashMap<String, ShareObject> data;

    public HashMap<String, ShareObject> getData() {
        return data;
    }

    public void setData(HashMap<String, ShareObject> data) {
        this.data = data;
    }

    /**
     * Copies the map's values into a new ArrayList, so edits to the list leave the map alone;
     * order follows HashMap iteration, not insertion, and a null map throws NullPointerException.
     */
    public List<ShareObject> getShares() {
        return new ArrayList<>(getData().values());
    }
}
