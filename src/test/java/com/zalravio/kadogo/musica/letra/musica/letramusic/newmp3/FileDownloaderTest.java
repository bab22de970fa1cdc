/*
 * Exercises AudioCacheService end to end under Robolectric against a loopback HTTP server from
 * Host. A start command or a direct download call queues a started-service intent,
 * Host.deliverNext hands it to a new downloader service, and each test then waits on recorded
 * local broadcasts or on the cache item's status. All tests share the audio bytes, the server and
 * a latch that holds back the second half of /slow.mp3. start builds these in order, and stop
 * opens the latch before destroying the service and stopping the server. The tests cover a full
 * download with progress notification and autoplay, a repeat that hits the cache, a cancel
 * mid-transfer, and HTML or 404 responses ending in error.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import static com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.Host.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 300000 bytes, so the server sends 150000 before its midpoint and the highest progress the
     * notification can reach is 300000.
     */
    private final byte[] audio = new byte[300000];
    /**
     * Count of one; until it is counted down, the /slow.mp3 handler stops after the first half for
     * up to 20 seconds.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Must run before any receiver is registered or the service is built, or both would attach
        // to the broadcast manager and cache registry left by the previous test.
        Host.reset();
        // The cast wraps, so the contents repeat every 256 bytes; for example, index 300 holds 44.
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        server = Host.serve(audio, gate);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Binding in-process gives the service object itself, so the tests can call getFilePath,
        // getItem and download directly; onBind returns an IBinder, hence the unchecked cast.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void stop() {
        // Releases a /slow.mp3 handler still parked on the latch so it finishes its write instead
        // of waiting out the 20-second timeout.
        gate.countDown();
        controller.destroy();
        server.stop(0);
    }

    @Test
    public void downloadsATrackIntoTheCacheAndPlaysIt() throws Exception {
        final String url = Host.url(server, "/song.mp3");
        final NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the anonymous receiver write to it; it keeps the highest
        // progress seen over all broadcasts.
        final int[] progress = new int[1];
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The service's receiver, registered first, has updated the notification when this one runs.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progress[0] = Math.max(progress[0], shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        // Recording starts before the command is sent, so neither broadcast can arrive unseen.
        List<Intent> got = Host.record("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE");
        // Passed as AUTOPLAY_INTENT; the test later finds its test.PLAY action among the app's
        // broadcasts, which shows the service fired it when the download finished.
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
        // The start command only queues the downloader's intent; Robolectric starts no service by
        // itself, so deliverNext does that.
        controller.withIntent(download).startCommand(0, 1);
        Host.deliverNext();
        Host.until(got, "AudioCache.broadcast.DOWNLOADED");

        String path = service.getFilePath(url);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isDownloaded(url));
        assertEquals(url, got.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, got.get(0).getStringExtra(P + "extra.TO_PATH"));
        // Progress is counted in bytes and reaches the full 300000.
        assertEquals(audio.length, progress[0]);
        // The download notification is removed once the file is complete.
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        assertEquals("test.PLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());

        // Same intent with start id 2 and no deliverNext: a cached file is answered without
        // starting a download.
        controller.withIntent(download).startCommand(0, 2);
        Host.until(got, "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, Host.last(got, "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        // An empty URL is refused with false and raises no notification.
        assertFalse(service.download(""));
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        final String url = Host.url(server, "/slow.mp3");
        List<Intent> got = Host.record("FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED");
        // true means the download was accepted and a downloader intent queued.
        assertTrue(service.download(url));
        // The controller is kept so the cancel intent can be handed to this same running instance
        // rather than to a new one.
        ServiceController<?> downloader = Host.deliverNext();
        // The first progress comes after the first half, while the server is blocked on the latch,
        // so the transfer is provably still running.
        Host.until(got, "FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(url).status);

        service.cancelDownload(url);
        // cancelDownload queues a started-service intent; delivering it with start id 2 to the
        // existing downloader matches how Android routes a second command to a running service.
        downloader.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
        // Opened only after the cancel is delivered, so the transfer wakes up with the cancel
        // already recorded.
        gate.countDown();
        Host.until(got, "FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        // The partly written file is removed.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void anHtmlPageOrAMissingTrackEndsInError() throws Exception {
        List<Intent> errors = Host.record("AudioCache.broadcast.ERROR");
        // /page.html is served with 200 and text/html, /missing.mp3 with 404; both must end in
        // ERROR and leave no file.
        for (String path : new String[]{"/page.html", "/missing.mp3"}) {
            String url = Host.url(server, path);
            service.download(url);
            Host.deliverNext();
            // Waits on the item's status rather than on the broadcast, so each path is checked
            // before the next starts.
            Host.until(() -> service.getItem(url).status == CacheItem.Status.ERROR);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        Host.until(() -> errors.size() == 2);
        // The second error broadcast names the file involved.
        assertNotNull(errors.get(1).getStringExtra(P + "extra.FILE"));
    }
}
