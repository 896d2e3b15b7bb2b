/*
 * An IntentService, so each request runs on a worker thread and requests run one after another.
 * onHandleIntent streams the feed through a pull parser, gathers each item's fields into
 * ContentValues between its opening and closing tags, and inserts the item through FeedProvider as
 * soon as it closes. An item already stored for the channel under the same link is kept, not
 * replaced, because of the provider's conflict rule.
 */
package com.raldanix.tweety.wallpaper;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches the RSS 2.0 feed at URL and stores its items for CHANNEL_ID. Broadcasts FEED_STARTING
 * first and FEED_PROCESSED last, also when the fetch fails. With MEDIA_SUPPORT each thumbnail is
 * saved in the cache and its path stored in _data.
 */
public class RssService extends IntentService {

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A missing CHANNEL_ID stores the items under -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        broadcast("FEED_STARTING", url);
        try (InputStream in = new URL(url).openStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            ContentValues item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Null for text events; each branch below tests the event type first, so name is
                // only used on tags.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && name.equals("item")) {
                    // Starts collecting; tags before the first item, such as the channel's own
                    // title and link, are skipped while item is null.
                    item = new ContentValues();
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    // The parser reads namespaces, so content:encoded is "encoded", media:content
                    // "content" and media:thumbnail "thumbnail".
                    switch (name) {
                        case "title":
                        case "link":
                        case "description":
                            // nextText reads the element's text and leaves the parser on its end
                            // tag.
                            item.put(name, parser.nextText());
                            break;
                        case "encoded":
                            item.put("content", parser.nextText());
                            break;
                        case "pubDate":
                            item.put("pubdate", parser.nextText());
                            break;
                        case "enclosure":
                        case "content":
                            // Both enclosure and media content fill media_link, so when an item
                            // has both, the later tag wins.
                            item.put("media_link", parser.getAttributeValue(null, "url"));
                            break;
                        case "thumbnail":
                            item.put("thumb", parser.getAttributeValue(null, "url"));
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && name.equals("item")) {
                    // The item's fields are complete only at its end tag, so the thumbnail is
                    // fetched and the row inserted here.
                    item.put("channel_id", channelId);
                    if (mediaSupport && item.getAsString("thumb") != null) {
                        // A failed fetch stores null, which FeedAdapter shows as no image.
                        item.put("_data", saveThumb(item.getAsString("thumb")));
                    }
                    getContentResolver().insert(FeedContract.Items.CONTENT_URI, item);
                    // Reset so that tags between items are ignored again.
                    item = null;
                }
            }
        } catch (IOException | XmlPullParserException e) {
            // Items inserted before a read or parse error stay stored, and the broadcast below
            // still goes out.
            Log.w("RssService", "Feed not processed: " + url, e);
        }
        broadcast("FEED_PROCESSED", url);
    }

    /**
     * Returns the cached file's path, or null when the thumbnail cannot be fetched.
     */
    private String saveThumb(String thumb) {
        // The name is the URL's hash in hex, so the same URL always maps to the same cache file
        // and overwrites it.
        File file = new File(getCacheDir(), Integer.toHexString(thumb.hashCode()));
        try (InputStream in = new URL(thumb).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream and returns 0 only for an empty buffer,
            // which this one never is.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    private void broadcast(String action, String url) {
        // Receivers match this prefix plus FEED_STARTING or FEED_PROCESSED, and tell feeds apart
        // by the URL extra.
        Intent intent = new Intent("com.raldanix.tweety.wallpaper.intent.action." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        sendBroadcast(intent);
    }
}
