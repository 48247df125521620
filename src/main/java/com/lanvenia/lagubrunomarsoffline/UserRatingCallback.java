package com.lanvenia.lagubrunomarsoffline;

/**
 * Receives a saved rating, or null when the item has none.
 */
public interface UserRatingCallback {
    /**
     * Implementations must handle a null argument before reading any field.
     */
    void onResult(UserRating userrating);
}
