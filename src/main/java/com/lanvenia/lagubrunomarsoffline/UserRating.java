package com.lanvenia.lagubrunomarsoffline;

/**
 * A user's rating of a track: the value given and an optional title and review text.
 */
public class UserRating {

    public final String value;
    public final String title;
    public final String text;

    /**
     * Fields are kept exactly as given; nothing here checks for null or parses the value.
     */
    public UserRating(String value, String title, String text) {
        this.value = value;
        this.title = title;
        this.text = text;
    }
}
