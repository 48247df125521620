package com.lanvenia.lagubrunomarsoffline;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    
    final AudioplayerActivity this$0;
    
    AudioplayerActivity$19(AudioplayerActivity this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 so it does not stay open after the failure; the toast flag 1 is
        // Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
