/*
 * Carries the list of GCSCredentials returned when an upload starts, stored and returned by
 * reference without copying.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.model.GCSCredentials;
import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class StartUploadFlowResponse extends BaseResponseModel {
    private List<GCSCredentials> upload_urls;

    public List<GCSCredentials> getUpload_urls() {
        return upload_urls;
    }

    public void setUpload_urls(List<GCSCredentials> upload_urls) {
        this.upload_urls = upload_urls;
    }
}
