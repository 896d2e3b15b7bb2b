/*
 * Converts a dp gap to pixels once and gives every item half of it on each side.
 */
package com.raldanix.tweety.wallpaper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given space in dp between grid items.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpace;

    public ItemSpacingDecoration(Context context, float spaceDp) {
        // 8 dp at density 2.0 gives 8 × 2 / 2 + 0.5 = 8.5, cast down to 8 px; the added 0.5 makes
        // the cast round to nearest.
        halfSpace = (int) (spaceDp * context.getResources().getDisplayMetrics().density / 2 + 0.5f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Two neighbours each add half, so the gap between them is the full space, while the
        // grid's outer edges get only half.
        outRect.set(halfSpace, halfSpace, halfSpace, halfSpace);
    }
}
