/*
 * Reserves space under every row for the theme's listDivider drawable and draws it between visible
 * rows, from insetDp past the left padding to the right padding. If the theme has no divider, rows
 * get no space and nothing is drawn.
 */
package com.realsil.sdk.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between the rows of a RecyclerView, inset from the start.
 */
public class LineItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final int mInset;

    /**
     * @param orientation 1 (vertical), rows one under another: the only layout it draws for
     * @param insetDp     the space before each line, in dp
     */
    public LineItemDecoration(Context context, int orientation, int insetDp) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        // dp to pixels, rounded: insetDp 16 at density 2.0 gives 32 px.
        mInset = Math.round(insetDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last row is offset too; a drawable with no intrinsic height, which reports -1, still
        // gets 1 px.
        outRect.set(0, 0, 0, mDivider == null ? 0 : Math.max(1, mDivider.getIntrinsicHeight()));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        // Stops one short of the child count, so no line is drawn under the last visible row.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            int top = parent.getChildAt(i).getBottom();
            int size = Math.max(1, mDivider.getIntrinsicHeight());
            mDivider.setBounds(parent.getPaddingLeft() + mInset, top,
                    parent.getWidth() - parent.getPaddingRight(), top + size);
            mDivider.draw(c);
        }
    }
}
