/*
 * Fills a store row from a Buttons model. It adds one subscribe button when there are
 * subscriptions, then one button per external button. Buttons sit side by side on tablets and are
 * stacked on phones. Each button view is tagged with its kind and its payload, so both can be read
 * back from the view.
 */
package unnamed;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valnomex.whitelabel.managers.store.model.Buttons;
import com.valnomex.whitelabel.managers.store.model.ExternalButton;
import com.valnomex.whitelabel.managers.store.model.Subscription;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.List;

public class ButtonsViewHolder extends BaseStoreHolder
{
    private LinearLayout container;

    public ButtonsViewHolder(View itemView)
    {
        super(itemView);

        // The row's root view must be a LinearLayout, or this cast throws ClassCastException.
        container = (LinearLayout)itemView;
    }

    /**
     * intrinsicSeparation is the pixel size of 1 dp. At a density of 2.0, tablets get 10 px top
     * and bottom and 20 px on the right, and phones get 10 px on every side. The holder must have
     * been inflated against the container, because its layout params are cast to
     * LinearLayout.LayoutParams.
     */
    private void addButtonView(View holder, boolean tablet, float intrinsicSeparation)
    {
        LinearLayout.LayoutParams holderParams = (LinearLayout.LayoutParams)
                holder.getLayoutParams();

        if (tablet)
        {
            holderParams.gravity = Gravity.CENTER_VERTICAL;
            holderParams.setMargins(0, (int)(intrinsicSeparation * 5), (int)(intrinsicSeparation * 10),
                    (int)(intrinsicSeparation * 5));
        }
        else
        {
            holderParams.gravity = Gravity.CENTER_HORIZONTAL;
            holderParams.setMargins((int)(intrinsicSeparation * 5), (int)(intrinsicSeparation * 5),
                    (int)(intrinsicSeparation * 5), (int)(intrinsicSeparation * 5));
        }

        container.addView(holder, holderParams);
    }

    @Override
    public void bind(Object data, Activity activity)
    {
        if (data instanceof Buttons)
        {
            Buttons buttons = (Buttons) data;
            LayoutInflater inflater = LayoutInflater.from(activity);
            boolean tablet = AppUtils.isTablet(activity);

            // A recycled row still holds the previous bind's buttons, so they are cleared first.
            // Data that is not a Buttons model skips all of this and leaves the old buttons in
            // place.
            container.removeAllViews();

            if (tablet)
            {
                container.setOrientation(LinearLayout.HORIZONTAL);
            }
            else
            {
                container.setOrientation(LinearLayout.VERTICAL);
            }

            List<Subscription> subscriptions = buttons.getSubscriptions();
            List<ExternalButton> externalButtons = buttons.getExternalButtons();
            float intrinsicSeparation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1.f, activity.getResources().getDisplayMetrics());

            if (subscriptions != null && !subscriptions.isEmpty())
            {
                // Only one subscribe button is added, however many subscriptions exist, and its
                // payload is the whole Buttons object.
                View subscriptionsView = inflater.inflate(R.layout.holder_store_button, container, false);
                ButtonHolder holder = new ButtonHolder(subscriptionsView);
                holder.setLabel(activity.getString(R.string.button_subscribe));
                addButtonView(holder.itemView, tablet, intrinsicSeparation);
                holder.itemView.setTag(R.id.button_type, "subscription");
                holder.itemView.setTag(R.id.button_value, buttons);
            }

            if (externalButtons != null && !externalButtons.isEmpty())
            {
                for (ExternalButton button : buttons.getExternalButtons())
                {
                    // Inflating with attachToRoot false gives the view LinearLayout params without
                    // attaching it; addButtonView then adds it with margins.
                    View buttonView = inflater.inflate(R.layout.holder_store_button, container, false);
                    ButtonHolder holder = new ButtonHolder(buttonView);

                    holder.setLabel(button.getLabel());
                    addButtonView(holder.itemView, tablet, intrinsicSeparation);
                    holder.itemView.setTag(R.id.button_type, "external");
                    holder.itemView.setTag(R.id.button_value, button);
                }
            }
        }
    }
}
