package com.miritix.dollyparton;

/**
 * The values of a stream server's status page (/7.html). empty() stands for "no status" (a
 * title-only dialog); callers compare with it by reference.
 */
public class AudioResult {
    private static final AudioResult EMPTY = new AudioResult("");

    /** Non-zero when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String title;

    AudioResult(String title) {
        this.title = title;
    }

    public static AudioResult empty() {
        return EMPTY;
    }

    /**
     * The song now playing, "" when the server gives none.
     */
    public String getTitle() {
        return title;
    }
}
