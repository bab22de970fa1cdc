/*
 * Checks the track-info screens Audio473146 and Audio473441. It writes small MP3 files with an
 * ID3v2.4 tag built by mp3agic, opens each screen on the file's URI with ACTION_VIEW, and reads
 * the fields of the dialog shown. show notes how many dialogs were shown before, expects the next
 * to be a ProgressDialog, waits until dialog 3 is gone and returns dialog 2. Dialog 2 is null when
 * reading failed and a toast appeared instead. Cases are a tagged file on both screens, an
 * untagged file, an unsupported tag version, a missing local file and a 404 over HTTP.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    // An MP3 file: the ID3v2 tag, when given, then a few bytes of audio.
    private static File mp3(byte[] tag) throws Exception {
        // Created in the system temp directory with a name ending in .mp3.
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An empty tag writes nothing, which gives an untagged file.
            out.write(tag);
            out.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        return file;
    }

    private static byte[] tag() throws Exception {
        // Only title, artist and album are set; the other fields stay empty.
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("Night Song");
        tag.setArtist("The Band");
        tag.setAlbum("First Album");
        return tag.toBytes();
    }

    // Starts the screen on the track as Android does, waits until dialog 3 is closed, and gives dialog 2.
    private static Dialog show(Class<? extends Activity> screen, Uri track) {
        // ShadowDialog's list spans the whole test, so counting first lets the index pick this
        // screen's first dialog even after earlier calls.
        int shown = ShadowDialog.getShownDialogs().size();
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(screen, new Intent(Intent.ACTION_VIEW, track)).setup().get());
        assertTrue(ShadowDialog.getShownDialogs().get(shown) instanceof ProgressDialog);
        // Host.until pumps the main looper, which lets the screen's posted result arrive.
        Host.until(() -> activity.getDialogById(3) == null);
        return activity.getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void audio473146ShowsTheTrackTags() throws Exception {
        File file = mp3(tag());
        Dialog panel = show(Audio473146.class, Uri.fromFile(file));
        assertTrue(panel instanceof AlertDialog && panel.isShowing());
        assertEquals(file.getName(), text(panel, R.id.item_title));
        // Audio473146 shows the URI string here, while Audio473441 shows the absolute path
        // instead.
        assertEquals(Uri.fromFile(file).toString(), text(panel, R.id.item_url));
        assertEquals("Night Song", text(panel, R.id.tag_title));
        assertEquals("The Band", text(panel, R.id.tag_artist));
        assertEquals("First Album", text(panel, R.id.tag_album));
    }

    @Test
    public void audio473441OpensTheTrackTagsForEditing() throws Exception {
        File file = mp3(tag());
        Dialog editor = show(Audio473441.class, Uri.fromFile(file));
        assertTrue(editor instanceof AlertDialog && editor.isShowing());
        assertEquals(file.getName(), text(editor, R.id.item_title));
        assertEquals(file.getAbsolutePath(), text(editor, R.id.item_path));
        assertEquals("Night Song", text(editor, R.id.tag_title));
        assertEquals("The Band", text(editor, R.id.tag_artist));
        assertEquals("First Album", text(editor, R.id.tag_album));
        // An enabled genre field shows the editor opened for editing.
        assertTrue(editor.findViewById(R.id.tag_genre).isEnabled());
    }

    @Test
    public void aTrackWithoutTagsShowsBlankTagsAndAnUnreadableOneAToast() throws Exception {
        File untagged = mp3(new byte[0]);
        Dialog panel = show(Audio473146.class, Uri.fromFile(untagged));
        assertEquals(untagged.getName(), text(panel, R.id.item_title));
        // The activity's own current_track view also shows the file name.
        assertEquals(untagged.getName(), ((TextView) panel.getOwnerActivity().findViewById(R.id.current_track)).getText().toString());
        assertEquals("", text(panel, R.id.tag_title));
        Dialog editor = show(Audio473441.class, Uri.fromFile(untagged));
        assertEquals(untagged.getName(), text(editor, R.id.item_title));
        assertEquals(untagged.getName(), ((TextView) editor.getOwnerActivity().findViewById(R.id.current_track)).getText().toString());
        assertEquals("", text(editor, R.id.tag_artist));

        String unable = Host.app().getString(R.string.unable_to_get_track_info);
        byte[] unsupported = tag();
        // Byte 3 of an ID3v2 header is the major version; raising it to 9 gives a version the
        // reader does not support, so the screen fails and toasts.
        unsupported[3] = 9;
        assertNull(show(Audio473146.class, Uri.fromFile(mp3(unsupported))));
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Names a file in the same directory that was never created.
        assertNull(show(Audio473146.class, Uri.fromFile(new File(untagged.getParent(), "missing.mp3"))));
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Empty audio and a latch already at zero; /missing.mp3 gets a 404 from any server
        // Host.serve starts.
        HttpServer server = Host.serve(new byte[0], new CountDownLatch(0));
        try {
            assertNull(show(Audio473441.class, Uri.parse(Host.url(server, "/missing.mp3"))));
            assertEquals(unable, ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so the server's thread ends even when an assertion fails.
            server.stop(0);
        }
    }
}
