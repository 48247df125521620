package com.lanvenia.lagubrunomarsoffline;

/**
 * Listener statistics of a live stream server.
 */
public class ListenerStats {

    /**
     * One instance shared by all callers; changing its fields changes "no statistics" everywhere.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package code can set this to null, so readers go through getServerTitle.
     */
    String serverTitle = "";

    /** The one shared instance that stands for "no statistics". */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The title the server is playing, never null. */
    public String getServerTitle() {
        return serverTitle != null ? serverTitle : "";
    }
}
