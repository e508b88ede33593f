/*
 * Holds one flag for a devices request, include_roots, which is false until setInclude_roots sets
 * it.
 */
package com.norraria.lib.web.webmodel;

public class DevicesRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = -6248441680417276227L;

    private boolean include_roots;


    public boolean isInclude_roots() {
        return include_roots;
    }

    public void setInclude_roots(boolean include_roots) {
        this.include_roots = include_roots;
    }

}
