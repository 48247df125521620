// Stand-in for the analytics service, which is not rebuilt here: it records nothing and sends nothing.
package com.lanvenia.lagubrunomarsoffline;

public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
    }
}
