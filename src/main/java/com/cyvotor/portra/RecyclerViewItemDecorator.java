/*
 * Supplies a RecyclerView with fixed item offsets: the four insets given to the constructor are
 * stored once and written into each row's offset rectangle, whatever the row's position or the
 * list's state.
 */
package com.cyvotor.portra;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every row the same offsets on each side, in pixels.
 */
public class RecyclerViewItemDecorator extends RecyclerView.ItemDecoration {
    private final int mLeft;
    private final int mTop;
    private final int mRight;
    private final int mBottom;

    public RecyclerViewItemDecorator(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mLeft, mTop, mRight, mBottom);
    }
}
