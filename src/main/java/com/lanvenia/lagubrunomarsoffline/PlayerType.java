package com.lanvenia.lagubrunomarsoffline;

/**
 * How remote tracks are played: streamed from their URL, or from the audio cache once downloaded.
 */
public enum PlayerType {
    /**
     * STREAM is also what the preferences return when the user has saved no choice.
     */
    STREAM, CACHE
}
