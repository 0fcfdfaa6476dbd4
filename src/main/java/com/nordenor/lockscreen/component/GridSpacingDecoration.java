/*
 * Gives grid items equal spacing for a grid of spanCount columns. Each item's column is its
 * adapter position modulo spanCount, which assumes items fill rows left to right.
 */
package com.nordenor.lockscreen.component;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int spanCount;
    private boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (includeEdge) {
            // With edges, a column's left share plus the previous column's right share adds up to
            // spacing. For example, spanCount 3 and spacing 30 give column 0 left 30 and right 10,
            // column 1 left 20 and right 20, and column 2 left 10 and right 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing /spanCount;

            if (position < spanCount)
                outRect.top = spacing;

            outRect.bottom = spacing;
        } else {
            // Without edges the outer sides get nothing. For example, spanCount 3 and spacing 30
            // give column 0 left 0 and right 20, and column 2 left 20 and right 0.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // The first row gets no top offset here.
            if (position >= spanCount)
                outRect.top = spacing;
        }
    }
}
