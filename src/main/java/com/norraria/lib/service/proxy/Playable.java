/*
 * Describes an item a player can handle, given by a local path or by a URL that updateURL can
 * replace, plus title, subtitle and expected size.
 */
package com.norraria.lib.service.proxy;

public interface Playable {

    public static final String PLAYABLE_TYPE = "PLAYABLE_TYPE";
    public static final String PLAYABLE_LIST = "PLAYABLE_LIST";

    public boolean isPlaying();

    public boolean isStream();

    public String getLocalPath();

    public String getUrl();

    public String getId();

    public boolean needsMetadata();

    public void updateURL(String url);

    public String getTitle();

    public String getSubtitle();

    public long getExpectedSize();

}
