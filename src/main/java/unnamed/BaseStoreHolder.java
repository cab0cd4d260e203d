/*
 * Base for store list rows that bind arbitrary data with an activity and tag each row view with
 * its own holder.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseStoreHolder extends RecyclerView.ViewHolder
{
    public BaseStoreHolder(View itemView)
    {
        super(itemView);
        itemView.setTag(this);
    }

    public abstract void bind(Object data, Activity activity);
}
