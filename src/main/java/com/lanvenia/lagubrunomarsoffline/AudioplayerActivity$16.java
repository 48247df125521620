package com.lanvenia.lagubrunomarsoffline;

final class AudioplayerActivity$16 implements StatsClient.Listener {
    
    final AudioplayerActivity this$0;
    final AudioItem val$a;
    
    AudioplayerActivity$16(AudioplayerActivity this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$a = audioitem;
    }
    
    @Override
    public final void onStats(ListenerStats stats) {
        AudioplayerActivity.access$3300(this$0, val$a, stats);
    }
    
    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; other error codes are ignored.
        if (code == -3 || code == -1) {
            this$0.statsError = message;
        }
    }
}
