package com.lanvenia.lagubrunomarsoffline;

final class AudioplayerActivity$17 implements UserRatingCallback {
    
    final AudioplayerActivity this$0;
    final AudioItem val$a;
    
    AudioplayerActivity$17(AudioplayerActivity this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$a = audioitem;
    }
    
    @Override
    public final void onResult(UserRating userrating) {
        // Dismisses dialog 3 before dialog 2 opens. A null rating opens dialog 2 with empty
        // fields, as for an item not yet rated.
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.ratingItemId = val$a.id;
        if (userrating != null) {
            this$0.ratingValue = userrating.value;
            this$0.ratingTitle = userrating.title;
            this$0.ratingText = userrating.text;
        } else {
            this$0.ratingValue = "";
            this$0.ratingTitle = "";
            this$0.ratingText = "";
        }
        this$0.ratingNote = "";
        this$0.ratingItemTitle = val$a.title;
        AudioplayerActivity.access$5100(this$0);
        // Marked as requested before showDialog, so the flag is already set when the dialog is
        // created.
        this$0.ratingDialogRequested = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
