// Stand-in for the ad service, which is not rebuilt here: no network, no ads; the ad holder stays empty.
package com.lanvenia.lagubrunomarsoffline;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adHolder) {
    }

    public static void refresh() {
    }
}
