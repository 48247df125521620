/*
 * Opens every launcher activity that Host reports, one after another, prints a text view of each
 * screen, then tries to save a PNG of it. Each activity is printed while resumed, then paused and
 * stopped, and host.settle() runs before the next launch. print gathers the toolbar title, the
 * recycler rows and, on screens that have a track title, the visible playback controls and the
 * status line. It then hands the decor view to savePicture, which writes a file only if the drawn
 * bitmap holds more than one colour.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not a test; the normal test run leaves it out): opens each launcher entry's screen
 * in turn in Robolectric, the way Android would, and prints what it shows.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        for (Class<? extends Activity> cls : host.launcherActivities()) {
            ActivityController<? extends Activity> c = host.launch(cls);
            print(c.get());
            c.pause().stop();
            host.settle();
        }
    }

    /** Prints the toolbar title, the rows and, on a player screen, its visible controls and status. */
    private static void print(Activity a) throws Exception {
        StringBuilder out = new StringBuilder("\n=== " + a.getClass().getSimpleName() + " ===\n");
        // The casts here and below require every launched screen to be an AppCompatActivity with a
        // support action bar and a RecyclerView with id recycler; any other screen throws before
        // anything is printed.
        out.append("Toolbar: ").append(((AppCompatActivity) a).getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Only rows attached as children are listed, so adapter items scrolled out of view do not
        // appear.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            out.append("Row ").append(i + 1).append(": ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
        }
        // A track_title view is what marks a player screen; other screens skip the controls and
        // status lines.
        if (a.findViewById(R.id.track_title) != null) {
            out.append("Controls:");
            // Controls are listed in this fixed order, and only the visible ones appear, by
            // resource entry name; with play GONE and pause VISIBLE the line holds "pause" and not
            // "play".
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
        }
        System.out.println(out);
        savePicture(a.getWindow().getDecorView(), "target/start-" + a.getClass().getSimpleName() + ".png");
    }

    /** Saves the screen to the file where Robolectric's native graphics draw on this machine. */
    private static void savePicture(View root, String file) throws Exception {
        // Both sides are clamped to at least 1 because createBitmap rejects a zero size, which is
        // what a view that was never laid out reports.
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // Every eighth pixel on both axes is sampled; a 1080 by 1920 screen gives 135 by 240, that
        // is 32400 samples.
        for (int y = 0; y < b.getHeight(); y += 8) {
            for (int x = 0; x < b.getWidth(); x += 8) {
                colours.add(b.getPixel(x, y));
            }
        }
        // A single sampled colour means nothing was drawn onto the blank bitmap, so no file is
        // written.
        if (colours.size() < 2) {
            System.out.println("(native graphics do not draw on this machine: no picture saved)");
            return;
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Picture: " + file);
    }
}
