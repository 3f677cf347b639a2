/*
 * Draws a drawable divider between the rows of a RecyclerView laid out by a linear layout manager.
 * getItemOffsets reserves room for the divider before each item except the first. onDraw paints
 * the drawable into the space just before each visible child, using the drawable's intrinsic
 * height or width as its thickness.
 */
package cn.calmezo.order_register.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Current orientation: 1 is vertical, 0 is horizontal.
     */
    private int orientation = LinearLayoutManager.VERTICAL;

    private Drawable divider;

    public DividerItemDecoration(Context context, int dividerRes) {
        // A missing resource id makes getDrawable throw here rather than at draw time.
        divider = context.getResources().getDrawable(dividerRes);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Without a drawable, nothing is drawn.
        if (divider == null) {
            return;
        }
        final int childCount = parent.getChildCount();
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int width = parent.getWidth();

            for (int childViewIndex = 0; childViewIndex < childCount; childViewIndex++) {
                final View childView = parent.getChildAt(childViewIndex);
                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) childView.getLayoutParams();
                final int left = parent.getPaddingLeft() + childView.getPaddingLeft();
                // The divider ends at the child's top edge minus its top margin and rises by the
                // drawable's intrinsic height. For example, a child at top 200 with margin 0 and a
                // 2 px divider gives bounds from y 198 to 200.
                final int bottom = childView.getTop() - params.topMargin;
                final int top = bottom - divider.getIntrinsicHeight();
                divider.setBounds(left, top, width, bottom);
                divider.draw(c);
            }
        } else if (orientation==LinearLayoutManager.HORIZONTAL){
            for (int childViewIndex = 0; childViewIndex < childCount; childViewIndex++) {
                final View childView = parent.getChildAt(childViewIndex);
                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) childView.getLayoutParams();
                final int top = parent.getPaddingTop() + childView.getPaddingTop();
                final int bottom = childView.getHeight() + parent.getPaddingTop();
                // Mirrors the vertical case: the divider fills the width just left of the child's
                // left margin.
                final int right = childView.getLeft() - params.leftMargin;
                final int left = right - divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // No gap is reserved when the adapter position is below 1. The draw pass still draws above every
        // child.
        if (divider == null||parent.getChildAdapterPosition(view) < 1) {
            return;
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The offset is added above the item, where onDraw paints the divider.
            outRect.top = divider.getIntrinsicHeight();
        } else if (orientation==LinearLayoutManager.HORIZONTAL){
            outRect.left = divider.getIntrinsicWidth();
        }
    }

}
