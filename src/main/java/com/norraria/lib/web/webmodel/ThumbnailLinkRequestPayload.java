package com.norraria.lib.web.webmodel;

/**
 * Asks for a link to an image of one resource, scaled to width x height.
 */
public class ThumbnailLinkRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private String resource_id;
    private int width;
    private int height;
    private boolean fit;

    public ThumbnailLinkRequestPayload(String id) {
        this.resource_id = id;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFit(boolean fit) {
        this.fit = fit;
    }

}
