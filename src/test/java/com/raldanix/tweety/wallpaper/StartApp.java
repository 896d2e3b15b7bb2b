/*
 * Runs the app once as a launcher would: starts the feed site, builds the list screen from the
 * package's launch intent, runs the service it started, prints the grid's titles and draws the
 * window into target/screen.png. NATIVE graphics mode makes draw paint real pixels, so the saved
 * image shows the screen and is not blank.
 */
package com.raldanix.tweety.wallpaper;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: does the host's part (the feed site, the launch, the service), prints the grid's
 * titles and saves target/screen.png. Run with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer site = Feeds.startSite();
        Application app = Feeds.app();
        // The manifest's launcher activity resolves this intent, so the screen starts with the
        // intent a real launch would use.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        RSSFeedActivity activity = Robolectric.buildActivity(RSSFeedActivity.class, launch).setup().get();
        Feeds.runStartedService();
        for (String title : Feeds.gridTitles(activity, 4)) {
            System.out.println(title);
        }
        View window = activity.getWindow().getDecorView();
        // The decor view's size comes from the layout done during setup; a width or height of zero
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        site.stop(0);
    }
}
