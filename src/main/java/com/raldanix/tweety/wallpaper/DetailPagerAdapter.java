/*
 * Pager adapter over one shared cursor: setCursor swaps it in and refreshes the page count, and
 * getItem positions it before handing it to the subclass's createFragment.
 */
package com.raldanix.tweety.wallpaper;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page a row of the cursor; createFragment reads the row the cursor is moved to.
 */
public abstract class DetailPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public DetailPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        // Makes the pager read getCount again for the new cursor.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        // The same cursor moves for every page, so createFragment must copy the values it needs
        // before returning.
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        // No cursor yet means no pages.
        return (cursor == null) ? 0 : cursor.getCount();
    }
}
