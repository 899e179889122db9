/*
 * Adds a divider below every row except the last. getItemOffsets reserves the drawable's intrinsic
 * height under each such row, and onDraw paints the drawable into that gap across the list's
 * padded width. Both use the same last-row test, so the reserved space and the drawing always
 * match.
 */
package life.z_turn.app.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable as a divider below every row except the last one.
 */
public class ListItemSpacesDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public ListItemSpacesDecoration(Context context, int drawableRes) {
        mDivider = ContextCompat.getDrawable(context, drawableRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last row gets no space below it, so the list ends flush.
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            // Example: with 5 items, positions 0 to 3 get the space and position 4 gets none.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) >= state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the row's bottom margin and is exactly as tall as the space
            // reserved in getItemOffsets.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
