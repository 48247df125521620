package com.lanvenia.lagubrunomarsoffline;

final class AudioplayerActivity$18 implements Runnable {
    
    final AudioplayerActivity this$0;
    final AudioItem val$a;
    
    AudioplayerActivity$18(AudioplayerActivity this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$a = audioitem;
    }
    
    @Override
    public final void run() {
        // Fallback that opens the rating dialog with every field empty, for when the existing
        // rating cannot be fetched.
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        AudioplayerActivity.access$5500(this$0);
        this$0.ratingItemId = val$a.id;
        this$0.ratingValue = "";
        this$0.ratingTitle = "";
        this$0.ratingText = "";
        this$0.ratingNote = "";
        this$0.ratingItemTitle = val$a.title;
        AudioplayerActivity.access$5100(this$0);
        this$0.ratingDialogRequested = true;
        this$0.showDialog(2);
    }
}
