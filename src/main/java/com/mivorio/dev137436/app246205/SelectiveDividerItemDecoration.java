/*
 * Adds spacing and opt-in divider lines to the items of a linear RecyclerView list. getItemOffsets
 * reserves room for each item and onDraw paints the divider drawable for the same items. Both ask
 * shouldDecorate, which defers to the view holder when it implements DividerSelector. Adapter
 * position 0 is treated as a header: it never gets a divider, and the leading spacing goes to
 * position 1 instead.
 */
package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    // Implemented by view holders that decide whether a divider is drawn before them
    public interface DividerSelector {
        boolean isDividerEnabled();
    }

    /**
     * The theme's listDivider drawable; its intrinsic height or width sets the divider thickness.
     */
    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    private int padding;
    private int spacing;
    /**
     * Used for view holders that do not implement DividerSelector.
     */
    private boolean defaultShowDivider = false;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {

        // Reads the theme's listDivider attribute; the TypedArray is recycled as soon as the
        // drawable is taken.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only HORIZONTAL and VERTICAL are accepted; anything else throws
        // IllegalArgumentException.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader = true;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The spacing at the list ends equals the material padding used between items.
        spacing = padding;
    }

    private boolean shouldDecorate(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof DividerSelector) {
            return ((DividerSelector) vh).isDividerEnabled();
        } else {
            return defaultShowDivider;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        int top = 0;
        int bottom = 0;

        // The first content item gets leading spacing and the last item gets trailing spacing.
        // Because of the else-if, a single content item that is both first and last gets only the
        // leading one.
        if (position == (hasHeader ? 1 : 0)) {
            top = spacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            bottom = spacing;
        }

        // For a decorated item past position 0, the leading offset holds spacing plus padding plus
        // divider thickness. For example, with spacing and padding of 16 and a 2px divider,
        // position 1 gets 16+16+2 = 34 on top.
        if (position > 0 && shouldDecorate(view, parent)) {
            top += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, top + divider.getIntrinsicHeight(), 0, bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(top + divider.getIntrinsicWidth(), 0, bottom, 0);
            }
        } else {
            // In horizontal mode the top and bottom values become the left and right offsets.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        if (orientation == LinearLayoutManager.VERTICAL) {

            // The divider spans the list's width inside its horizontal padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int tempDivider = divider.getIntrinsicHeight();

            // As in getItemOffsets, the child at adapter position 0 never has a divider drawn; any
            // other attached child, the topmost one included, has one when it opts in.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The bar starts at the child's top edge less its top margin and follows any Y
                    // translation, rounded to the nearest pixel (e.g. 2.6 becomes 3). It then
                    // extends downward by the divider's intrinsic height.
                    final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + tempDivider;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }

        } else {

            // Mirrors the vertical branch: a full-height bar at each opted-in child's left edge,
            // as wide as the divider's intrinsic width.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int tempDivider = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + tempDivider;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
