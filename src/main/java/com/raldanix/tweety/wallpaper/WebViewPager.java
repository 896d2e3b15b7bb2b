/*
 * A ViewPager with only the constructor that layout inflation calls, so it can be named in XML.
 */
package com.raldanix.tweety.wallpaper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The detail screen's pager of web pages.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
