package com.lanvenia.lagubrunomarsoffline;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test; the normal test run leaves it out): opens the launcher's screen in
 * Robolectric the way Android would and prints what it shows.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity a = host.launch(host.launcherActivity()).get();
        StringBuilder out = new StringBuilder("\n=== " + a.getClass().getSimpleName() + " ===\n");
        out.append("Toolbar: ").append(((AppCompatActivity) a).getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            out.append("Row ").append(i + 1).append(": ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
        }
        out.append("Controls:");
        int[] controls = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int id : controls) {
            View v = a.findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                out.append(' ').append(a.getResources().getResourceEntryName(id));
            }
        }
        out.append("\nStatus: ").append(((TextView) a.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) a.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) a.findViewById(R.id.time_total)).getText()).append('\n');
        System.out.println(out);
    }
}
