/*
 * Lays out a GridView and then, for each full row of children, raises every cell's minimum height
 * to the height of the tallest cell in that row.
 */
package com.braladex.tools.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class GridViewEqualRowHeight extends GridView {
    /**
     * Zero until setNumColumns is called, and while it is zero the layout pass does no equalizing.
     */
    private int numColumns;

    private void equalizeRowHeights(int start, int end) {
        int maxHeight = 0;
        for (int i = start; i < end; i++) {
            View view = getChildAt(i);
            if (view.getHeight() > maxHeight) {
                maxHeight = view.getHeight();
            }
        }
        for (int i = start; i < end; i++) {
            View view = getChildAt(i);
            view.setMinimumHeight(maxHeight);
        }
    }

    public GridViewEqualRowHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        int cc = getChildCount();
        // Rows can only be walked with a fixed positive column count (auto_fit is negative)
        for (int i=0; this.numColumns > 0 && i <= cc - this.numColumns; i+= this.numColumns) {
            // E.g. 10 children in 3 columns: children 0-2, 3-5 and 6-8 are equalized, and the
            // tenth child, in a partial row, is left alone.
            equalizeRowHeights(i, i+ this.numColumns);
        }
    }
}
