/*
 * Carries the operation result string of a member removal as received, exposed through a plain
 * getter and setter.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class ShareMemberRemoveResponse extends BaseResponseModel {
    private String operation_result;

    public String getOperation_result() {
        return operation_result;
    }

    public void setOperation_result(String operation_result) {
        this.operation_result = operation_result;
    }
}
