/*
 * Carries an operation result string, but there is no setter, so the private field stays null
 * unless reflection fills it.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class ShareRemoveResponse extends BaseResponseModel {
    private String operation_result;

    public String getOperation_result() {
        return this.operation_result;
    }
}
