/*
 * Robolectric tests of the photo download path: a menu entry on a detail page enqueues a
 * DownloadManager request, the test then acts as the download manager and the media scanner, and
 * checks what the completion broadcast led to. A plain download shows a toast, and set as
 * wallpaper offers a chooser of set-as apps or sets the wallpaper itself when no activity can
 * start. A failed download, or the completion of another id, leads to nothing.
 */
package com.raldanix.tweety.wallpaper;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.raldanix.tweety.wallpaper.Feeds.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String PHOTO = "http://localhost:8089/red.png";

    /**
     * Picks the menu item on the detail page, then lets DownloadManager finish with the given
     * status, the photo saved, and broadcast DOWNLOAD_COMPLETE.
     */
    private static void download(int menuItem, int status) throws Exception {
        RSSClassicContentActivity page = DetailTest.open(false, PHOTO);
        // The click runs download in RSSContentActivity, which enqueues exactly one request.
        shadowOf(page).clickMenuItem(menuItem);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        // Index 0 is the first request enqueued in this test.
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(Uri.parse(PHOTO), shadowOf(request).getUri());
        // The status is set before the broadcast, so a query on this download sees it.
        shadowOf(request).setStatus(status);
        File photo = new File(shadowOf(request).getDestination().getPath());
        // The destination lies under Pictures, which may not exist yet in the test file system.
        photo.getParentFile().mkdirs();
        // The host saves the photo and its media scanner indexes it.
        ContentValues scanned = new ContentValues();
        scanned.put(MediaStore.MediaColumns.DISPLAY_NAME, photo.getName());
        Uri row = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned);
        scanned.put(MediaStore.MediaColumns.DATA, photo.getPath());
        app().getContentResolver().update(row, scanned, null, null);
        // Real photo bytes let the wallpaper test compare what was set.
        Files.copy(Paths.get("stubs/site/red.png"), photo.toPath());
        // Id 0 matches the only request; anotherDownloadsCompletionIsLeftAlone sends 1 for a
        // download that was never enqueued.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Runs the receiver, which is delivered through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadToastsWhenDone() throws Exception {
        download(R.id.download, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(app().getString(R.string.download_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsWallpaperOffersThePhotoToSetAsApps() throws Exception {
        download(R.id.set_as_wallpaper, DownloadManager.STATUS_SUCCESSFUL);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(app().getString(R.string.set_as_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // The set-as intent points at the photo's media store row rather than at its file path.
        assertTrue(setAs.getData().toString().startsWith("content://media/"));
    }

    @Test
    public void anotherDownloadsCompletionIsLeftAlone() throws Exception {
        download(R.id.download, DownloadManager.STATUS_SUCCESSFUL);
        // Clears the toast from the matching download, so only the second broadcast is judged.
        ShadowToast.reset();
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unsuccessfulDownloadDoesNothing() throws Exception {
        download(R.id.set_as_wallpaper, DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Robolectric's own shadow of WallpaperManager needs SDK 36 classes; this one keeps the photo.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        static byte[] wallpaper;

        /**
         * Takes the place of WallpaperManager.setStream; it returns a nonzero id because
         * WallpaperManager reports failure as 0.
         */
        @Implementation
        protected int setStream(InputStream stream, Rect visibleCropHint, boolean allowBackup, int which)
                throws IOException {
            // Keeps the bytes so the test can compare them with the stub photo.
            wallpaper = stream.readAllBytes();
            return 1;
        }
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void withoutSetAsAppsThePhotoBecomesTheWallpaper() throws Exception {
        // Makes startActivity throw ActivityNotFoundException for intents that no registered
        // activity handles, so the chooser cannot start and the wallpaper is set directly.
        shadowOf(app()).checkActivities(true);
        download(R.id.set_as_wallpaper, DownloadManager.STATUS_SUCCESSFUL);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/site/red.png")), WallpaperShadow.wallpaper);
    }
}
