package com.norraria.lib.web.webmodel;

import java.io.Serializable;

/**
 * Common type of the objects decoded from a reply's "result". It declares no fields of its own.
 */
public class BaseResponseModel implements Serializable {

    private static final long serialVersionUID = 1L;

}
