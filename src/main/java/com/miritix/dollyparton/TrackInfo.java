package com.miritix.dollyparton;

/**
 * Tags of an asset or a file, read by AssetInfoTask and ItemInfoTask. A tag the source lacks is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
