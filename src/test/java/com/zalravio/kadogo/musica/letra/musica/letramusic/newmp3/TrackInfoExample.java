/*
 * Runs as a JUnit test only so that Robolectric hosts an activity: it opens the screen named by
 * the screen property with ACTION_VIEW on the track property, waits until dialog 3 is gone, then
 * prints each text view of dialog 2 as its resource entry name and text, or prints the latest
 * toast when dialog 2 never appeared.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Not a test: the host's part for trying a track-info screen by hand (see README). It starts the
 * screen named by -Dscreen on the track named by -Dtrack and prints what dialog 2 shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoExample {
    @Test
    public void show() throws Exception {
        // The track property is required; without it, track is null and the next line throws.
        String track = System.getProperty("track");
        // Anything containing :// is parsed as a URI; everything else is taken as a local path and
        // made absolute.
        Uri uri = track.contains("://") ? Uri.parse(track) : Uri.fromFile(new File(track).getAbsoluteFile());
        // Defaults to Audio473146; the name is appended to the package prefix.
        Class<? extends Activity> screen = Class.forName(Host.P + System.getProperty("screen", "Audio473146")).asSubclass(Activity.class);
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(screen, new Intent(Intent.ACTION_VIEW, uri)).setup().get());
        // Host.until pumps the main looper, for up to 20 seconds, so the screen's background
        // result gets delivered.
        Host.until(() -> activity.getDialogById(3) == null);
        Dialog panel = activity.getDialogById(2);
        if (panel == null) {
            System.out.println(ShadowToast.getTextOfLatestToast());
            return;
        }
        // The parent of item_title holds every row of the panel, and each child is read as a
        // TextView.
        ViewGroup views = (ViewGroup) panel.findViewById(R.id.item_title).getParent();
        for (int i = 0; i < views.getChildCount(); i++) {
            TextView view = (TextView) views.getChildAt(i);
            System.out.println(panel.getContext().getResources().getResourceEntryName(view.getId()) + ": " + view.getText());
        }
    }
}
