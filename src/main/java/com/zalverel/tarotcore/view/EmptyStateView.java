package com.zalverel.tarotcore.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarotcore.TarotAppController;

/**
 * Shown in place of an empty list: an icon, a header, a description and an action button in a
 * centred column. Each part stays hidden until it is set. With always-dark set, the texts are
 * styled for a dark background whatever the theme.
 */
public class EmptyStateView extends LinearLayout {

    ImageView iconView;
    TextView headerText;
    TextViewWithImages descriptionText;
    Button actionButton;

    boolean alwaysDark = false;

    public EmptyStateView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = ViewUtils.dpToPx(getResources(), 20);
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        // The description may hold [img src=name/] tags, which this view turns into icons.
        descriptionText = new TextViewWithImages(context);
        descriptionText.setGravity(Gravity.CENTER);
        actionButton = new Button(context);

        addPart(iconView, LayoutParams.WRAP_CONTENT);
        addPart(headerText, LayoutParams.MATCH_PARENT);
        addPart(descriptionText, LayoutParams.MATCH_PARENT);
        addPart(actionButton, LayoutParams.WRAP_CONTENT);
    }

    private void addPart(View part, int width) {
        part.setVisibility(GONE);
        LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = ViewUtils.dpToPx(getResources(), 10);
        addView(part, params);
    }

    /**
     * Set before the other parts, which are styled as they are set.
     */
    public void setAlwaysDark(boolean alwaysDark) {
        this.alwaysDark = alwaysDark;
    }

    /**
     * The icon is a drawable found by name; an unknown name shows no image.
     */
    public void setIconName(String iconName) {
        iconView.setImageResource(BitmapUtils.getDrawableId(getResources(), iconName));
        iconView.setVisibility(VISIBLE);
    }

    public void setHeader(String header) {
        headerText.setText(header);
        TarotAppController.settingsManager.styleTitle(headerText, alwaysDark);
        headerText.setVisibility(VISIBLE);
    }

    public void setDescription(String description) {
        descriptionText.setText(description);
        TarotAppController.settingsManager.styleParagraph(descriptionText, alwaysDark);
        descriptionText.setVisibility(VISIBLE);
    }

    public void setAction(String label, View.OnClickListener listener) {
        actionButton.setText(label);
        TarotAppController.settingsManager.styleButton(actionButton, alwaysDark);
        actionButton.setOnClickListener(listener);
        actionButton.setVisibility(VISIBLE);
    }

}
