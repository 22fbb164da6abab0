/*
 * Gives every grid cell the same 4dp inset on all four sides, converted to pixels once in the
 * constructor.
 */
package tv.cast.roku.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a small margin (4dp) around each cell of the media grid.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {
    private final int margin;

    public MarginDecoration(Context context) {
        // This converts dp to px; at a density of 2.75 it gives round(11.0) = 11 px.
        margin = Math.round(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Every side gets the full margin, so neighbouring cells end up two margins apart.
        outRect.set(margin, margin, margin, margin);
    }
}
