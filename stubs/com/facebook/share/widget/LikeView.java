/*
 * Stand-in for the Facebook SDK's Like button for a page. With no Facebook service there is
 * nothing to like: it keeps what it is set to and draws nothing.
 */
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LikeView extends View {

    private String objectId;
    private ObjectType objectType;
    private Style style;
    private AuxiliaryViewPosition auxiliaryViewPosition;

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public void setLikeViewStyle(Style style) {
        this.style = style;
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition position) {
        auxiliaryViewPosition = position;
    }

    public enum ObjectType {
        PAGE
    }

    public enum Style {
        BOX_COUNT
    }

    public enum AuxiliaryViewPosition {
        INLINE
    }
}
