/* The README's start: the host's part (Host), then MainActivity, printing what the screen shows. */
package com.obmetro.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric, so the Android views and the activity are built on the JVM without a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        // Host.start is called with the application before the activity is built, so what it sets
        // up is already in place when MainActivity runs its setup.
        Host.start(RuntimeEnvironment.getApplication());
        // setup() takes the activity through creation and resume, so its views exist when they are
        // printed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Printing starts at the decor view, the window's root, so text views outside the content
        // area are printed too.
        print(main.getWindow().getDecorView());
    }

    /** The first view whose text or hint starts with the given words. */
    @SuppressWarnings("unchecked")
    static <T extends TextView> T find(View view, String words) {
        // The text is checked before the hint. Empty words match the first TextView met, because
        // every string starts with "".
        if (view instanceof TextView && (((TextView) view).getText().toString().startsWith(words)
                || String.valueOf(((TextView) view).getHint()).startsWith(words))) return (T) view;
        // The search is depth-first and visits each parent before its children, so the first match
        // in that order is returned.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), words);
            if (found != null) return found;
        }
        // Null when nothing in this subtree matches.
        return null;
    }

    static void print(View view) {
        // Every TextView is printed, including buttons and fields, and an empty one prints a bare
        // "| ".
        if (view instanceof TextView) System.out.println("| " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
