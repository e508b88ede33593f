package com.norraria.lib.web.webmodel;

/**
 * The "error" object of every reply. A code of 200 means the request succeeded.
 */
public class ErrorResponse {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
