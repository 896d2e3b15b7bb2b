/*
 * Builds one item page from its arguments: newInstance packs the values into a Bundle, and
 * onCreateView reads them back to fill the title, the date and the WebView. Because the values
 * live in the arguments, a fragment the system recreates gets the same values again.
 */
package com.raldanix.tweety.wallpaper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One item's page: title, relative date, and the link in a WebView when links open in the app,
 * else the content.
 */
public class RSSContentFragment extends Fragment {

    public static RSSContentFragment newInstance(String title, String link, String content, String relativePubDate,
                                                 boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("relativePubDate", relativePubDate);
        // Chooses, in onCreateView, between loading the link and rendering the content.
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("relativePubDate"));
        WebView webView = (WebView) view.findViewById(R.id.webview);
        if (args.getBoolean("openLinkInApp")) {
            // A plain WebViewClient keeps followed links inside the WebView instead of handing
            // them to a browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(args.getString("link"));
        } else {
            // The link serves as the base URL, so relative image and link paths in the content
            // resolve against the item's page.
            webView.loadDataWithBaseURL(args.getString("link"), args.getString("content"), "text/html", "UTF-8", null);
        }
        return view;
    }
}
