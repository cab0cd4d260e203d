/*
 * Adds spacing pixels to the left, right and bottom of items whose view type is 5. Other items, or
 * every item when no adapter is given, get no offset.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration
{
    private int spacing;
    private RecyclerView.Adapter adapter;

    public SpacingItemDecoration(int spacing, RecyclerView.Adapter adapter)
    {
        this.spacing = spacing;
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        if (adapter != null)
        {
            int pos = parent.getChildAdapterPosition(view);
            // There is no top offset, so stacked items of this type are separated by one spacing,
            // taken from the bottom of the upper item.
            if (adapter.getItemViewType(pos) == 5)
            {
                // only items of view type 5 get the spacing
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.bottom = spacing;
            }
        }
    }
}
