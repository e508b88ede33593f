/*
 * Shared Serializable supertype with no fields, used as every request payload's declared type.
 */
package com.norraria.lib.web.webmodel;

import java.io.Serializable;

public class BaseRequestPayload implements Serializable {

    private static final long serialVersionUID = 3754389317612701101L;

}
