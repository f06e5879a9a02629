/*
 * Shows one spread package as a styled card with its title, optional description, artist icon and
 * an optional purchase offer. The constructor inflates the layout into this vertical LinearLayout,
 * styles each child through the settings manager and hides the purchase text and button. bind must
 * be called afterwards to fill in a package and supply the activity that handles a purchase press.
 * A press on the purchase button calls that activity's purchaseSpread, and does nothing before the
 * first bind.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.data.store.Product;
import com.zalverel.data.store.Spread;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.SpreadPackageActivity;
import com.zalverel.tarotcore.listeners.ButtonPressListener;

import java.util.List;

/**
 * Has to be bound again for each package. Fields set by an earlier bind, such as the artist icon,
 * stay until they are overwritten.
 */
public class SpreadPackageView extends LinearLayout {

    Product spread;

    SpreadPackageActivity packageActivity;

    TextView titleView;
    TextView descriptionView;
    TextView purchaseTextView;
    Button   purchaseButton;

    ImageView artistIcon;

    public SpreadPackageView(Context context) {
        this(context, null);
    }

    /**
     * Creates the layout from the XML.
     *
     * @param context Context object
     * @param attrs   Attribute set
     */
    @SuppressWarnings("deprecation")
    public SpreadPackageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as the root adds the layout's children directly to this view, so the
        // findViewById calls below search those children.
        inflater.inflate(AppResources.LayoutIds.spread_package_view, this);

        final RelativeLayout viewRoot = (RelativeLayout) findViewById(AppResources.IdRes.layout);
        TarotAppController.settingsManager.styleRoundedBox(viewRoot, false, true, false);

        titleView = (TextView) findViewById(AppResources.IdRes.title_view);
        TarotAppController.settingsManager.styleTitle(titleView, false);

        descriptionView = (TextView) findViewById(AppResources.IdRes.description_text);
        TarotAppController.settingsManager.styleBodyText(descriptionView, false);

        purchaseTextView = (TextView) findViewById(AppResources.IdRes.purchase_text);
        TarotAppController.settingsManager.styleBodyText(purchaseTextView, false);
        // The purchase text and button start hidden; only bind decides whether to show them.
        purchaseTextView.setVisibility(View.GONE);

        purchaseButton = (Button) findViewById(AppResources.IdRes.purchase_button);
        TarotAppController.settingsManager.styleButton(purchaseButton);
        purchaseButton.setVisibility(View.GONE);
        purchaseButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (packageActivity != null) {
                    packageActivity.purchaseSpread();
                }
            }
        }));


        ImageView divider = (ImageView) findViewById(AppResources.IdRes.divider);
        TarotAppController.settingsManager.styleDivider(divider);

        artistIcon = (ImageView) findViewById(AppResources.IdRes.artist_icon);

    }



    public void bind(SpreadPackageActivity packageActivity, Product spread) {
        this.packageActivity = packageActivity;
        this.spread = spread;

        titleView.setText(this.spread.title);
        // A null description hides the field. A later bind with a description shows it again.
        if (this.spread.description != null) {
            descriptionView.setText(this.spread.description);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // The icon is changed only when the package names a resource; a package without one keeps
        // the image from any earlier bind.
        if (spread.resource != null) {
            int resId = BitmapUtils.getDrawableId(getResources(), spread.resource);
            artistIcon.setImageResource(resId);
        }

        // Offer the whole package only while none of its spreads is unlocked
        boolean unlockMode;
        int spreadCount = 0;
        // The offer needs a price and a package that is not yet purchased; then any single
        // unlocked spread cancels it. spreadCount is the full number of spreads in the package,
        // used in the offer text.
        if (spread.price != null && ! spread.purchased) {
            List<Spread> spreads = spread.getSpreads();
            spreadCount = spreads.size();
            unlockMode = true;
            for (Spread item : spreads) {
                if (item.isUnlocked()) {
                    unlockMode = false;
                    break;
                }
            }
        } else {
            unlockMode = false;
        }

        // Purchase text and button
        if (unlockMode) {
            // With 5 spreads, the text reads "Purchase entire spread package of 5 spreads…", and
            // the button shows "Purchase Package " followed by the price string.
            purchaseTextView.setText("Purchase entire spread package of " + spreadCount + " spreads at discount price above or choose individual spreads below.");
            purchaseTextView.setVisibility(View.VISIBLE);
            purchaseButton.setText("Purchase Package " + spread.price);
            purchaseButton.setVisibility(View.VISIBLE);
        } else {
            purchaseTextView.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.GONE);
        }

    }





}
