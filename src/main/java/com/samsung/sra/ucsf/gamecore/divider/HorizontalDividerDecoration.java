/*
 * Draws horizontal rules between RecyclerView items. getItemOffsets reserves a gap of the divider
 * height below every item and above the first one. onDraw strokes a line of that width through the
 * middle of each reserved gap. Both methods tie the extra top line to adapter position 0, so they
 * must change together.
 */
package com.samsung.sra.ucsf.gamecore.divider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.samsung.sra.ucsf.gamecore.R;

public class HorizontalDividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint dividerPaint = new Paint();

    /**
     * Used as both the gap size and the stroke width, so each line exactly fills its gap.
     */
    private final int dividerHeight;

    public HorizontalDividerDecoration(@NonNull Context context) {
        dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.dhl_list_item_divider_height);
        dividerPaint.setColor(ContextCompat.getColor(context, R.color.dhl_list_item_divider));
        dividerPaint.setStrokeWidth(dividerHeight);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Only adapter position 0 gets a top gap; a view without an adapter position (NO_POSITION,
        // -1) gets only the bottom one.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = dividerHeight;
        }
        outRect.bottom = dividerHeight;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0) {
                // The top line is centred in the gap above the first item: a child top of 2 with a
                // 2 px height draws at y = 1.
                canvas.drawLine(child.getLeft(), child.getTop() - dividerHeight / 2F, child.getRight(),
                        child.getTop() - dividerHeight / 2F, dividerPaint);
            }
            // The bottom line is centred in the gap below: a child bottom of 100 with a 2 px
            // height draws at y = 101.
            canvas.drawLine(child.getLeft(), child.getBottom() + dividerHeight / 2F, child.getRight(),
                    child.getBottom() + dividerHeight / 2F, dividerPaint);
        }
    }
}
