/*
 * Handles download-complete broadcasts for one tracked download, whose id and a "set as" flag are
 * written to private preferences by saveEnqueueState before the broadcast arrives. When the
 * matching download succeeded and the flag is set, onReceive asks the media scanner to index the
 * file and finds or inserts a MediaStore image row for its path. It then opens an
 * ACTION_ATTACH_DATA chooser for that row. If no activity can take the chooser, it falls back to a
 * device-specific wallpaper intent or to feeding the file straight into WallpaperManager. Without
 * the flag, it only shows a success toast.
 */
package com.raldanix.tweety.wallpaper;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoWallpaperReceiver extends BroadcastReceiver {

    /**
     * Returns null only for a null context, and every caller checks for that. The preference file
     * name comes from the class's simple name, so all callers share one file.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (context != null) {
            return context.getSharedPreferences(PhotoWallpaperReceiver.class.getSimpleName() + ".prefs", Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Overwrites any earlier id and flag, so only the most recently enqueued download is tracked.
     * commit() writes synchronously, so the values are stored before this method returns and
     * before a completion broadcast can read them.
     */
    public static void saveEnqueueState(Context context, long enqueueId, boolean enableSetAs) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong("PhotoWallpaperReceiver.Enqueue.ID", enqueueId);
                editor.putBoolean("PhotoWallpaperReceiver.enable.set.as", enableSetAs);
                editor.commit();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((null != intent) && (null != context)) {
            SharedPreferences prefs = getPrefs(context);
            // Stays 0 if nothing was ever stored, and is read before the action check because both
            // branches below rely on it.
            long enqueueId = 0;
            if (prefs != null) {
                enqueueId = prefs.getLong("PhotoWallpaperReceiver.Enqueue.ID", 0);
            }
            boolean enableSetAs = false;
            if (prefs != null) {
                enableSetAs = prefs.getBoolean("PhotoWallpaperReceiver.enable.set.as", false);
            }
            String action = intent.getAction();
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // The id carried by the broadcast. It is compared with the stored id in the
                // condition below, not in the query.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query();
                // Filters on the id stored in preferences; a broadcast for any other download is
                // left alone.
                query.setFilterById(enqueueId);
                Cursor c = downloadManager.query(query);
                // All three conditions must hold: a cursor exists, the broadcast is for the stored
                // download, and its row is found. The cursor is closed after this block in every
                // case.
                if (c != null && downloadId == enqueueId && c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    // Failed, paused or pending downloads fall through with no feedback.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        if (enableSetAs) {
                            // A file URI from DownloadManager. Its path feeds both the MediaStore
                            // lookup and the WallpaperManager fallback.
                            Uri localUri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                            // The scan request is only a broadcast and returns at once, so the
                            // lookup below may not find a row yet. The insert branch covers that
                            // case.
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri));
                            Uri destUri = null;
                            File imgFile = new File(localUri.getPath());
                            String absPath = imgFile.getAbsolutePath();
                            // Looks for an image row whose DATA column equals the file's absolute
                            // path, to get a content URI that other apps can open.
                            Cursor cursor = context.getContentResolver()
                                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            new String[]{MediaStore.MediaColumns._ID},
                                            MediaStore.MediaColumns.DATA + "=? ",
                                            new String[]{absPath},
                                            null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int id = cursor.getInt(cursor
                                        .getColumnIndex(MediaStore.MediaColumns._ID));
                                // For example, a row with _id 42 gives the images content URI with
                                // "/42" appended.
                                destUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        Integer.toString(id));
                            } else if (!absPath.isEmpty()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, absPath);
                                destUri = context.getContentResolver().insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            Intent intentSendAttachDataToOtherApps = new Intent(Intent.ACTION_ATTACH_DATA);
                            intentSendAttachDataToOtherApps.setDataAndType(destUri, "image/*");
                            intentSendAttachDataToOtherApps.putExtra("mimeType", "image/*");
                            // Grants the receiving app access to destUri, since a file inside
                            // another app's storage is not otherwise readable by it.
                            intentSendAttachDataToOtherApps.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(intentSendAttachDataToOtherApps, context.getString(R.string.set_as_chooser_title));
                            // NEW_TASK is needed because this starts an activity from a receiver
                            // context rather than from an activity.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                context.startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // Reached only when no app can handle the chooser. The device type
                                // decides between a platform intent and writing the wallpaper
                                // directly.
                                boolean isNookOrGeneric = DeviceType.isNook() || DeviceType.isGeneric();
                                if (isNookOrGeneric) {
                                    setWallpaperForNookAndGenericDevice(context);
                                } else {
                                    setWallpaperForOtherDeviceTypes(context, localUri);
                                }
                            }
                        } else {
                            // The toast is created with empty text, and the resource string is set
                            // afterwards.
                            Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                            if (toast != null) {
                                toast.setText(R.string.download_successful);
                                toast.show();
                            }
                        }
                    }
                }
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Chooses the intent action from DeviceType. If the target activity is missing, a long failure
     * toast is shown instead.
     */
    private void setWallpaperForNookAndGenericDevice(Context context) {
        if (context != null) {
            Intent intentForNook = new Intent();
            if (DeviceType.isNook()) {
                intentForNook.setAction("com.bn.nook.CHANGE_WALLPAPER");
            } else if (DeviceType.isGeneric()) {
                intentForNook.setAction("android.intent.action.SET_WALLPAPER");
            }
            try {
                context.startActivity(intentForNook);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Streams the downloaded file directly into WallpaperManager, and try-with-resources closes
     * the stream. IO failures and null pointer failures are all swallowed, so the user gets no
     * feedback if this path fails.
     */
    private void setWallpaperForOtherDeviceTypes(Context context, Uri localUri) {
        try (FileInputStream fileInputStream = new FileInputStream(localUri.getPath())) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            if (wallpaperManager != null) {
                try {
                    wallpaperManager.setStream(fileInputStream);
                } catch (IOException e) { /*do nothing*/ }
            }
        } catch (FileNotFoundException fnfe) {
        } catch (IOException e) {
        } catch (NullPointerException e) { /*do nothing*/ }
    }
}
