/*
 * Fetches a live stream's listener stats through StatsClient for the first URI passed to
 * doInBackground. The result goes to the Callback as stats or as a failure naming that URI, and
 * neither callback runs once the task is cancelled.
 */
package com.lanvenia.lagubrunomarsoffline;

/**
 * Fetches a live stream's listener statistics from its server.
 */
public class MetadataTask extends TrackInfoTask<String> {

    public interface Callback {
        void onFailedToGetHtml(String uri);

        void onGotListenerStats(ListenerStats stats);
    }

    private final Callback callback;

    public MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(final String... uris) {
        StatsClient.fetch(uris[0], new StatsClient.Listener() {
            @Override
            public void onStats(ListenerStats stats) {
                if (!isCancelled()) {
                    callback.onGotListenerStats(stats);
                }
            }

            @Override
            public void onError(String message, int code) {
                // Every error code is reported as a failure, whatever its message.
                if (!isCancelled()) {
                    callback.onFailedToGetHtml(uris[0]);
                }
            }
        });
        return null;
    }
}
