/*
 * Stand-in for the Facebook SDK's profile picture view. With no Facebook service there is no
 * picture to fetch: it keeps the profile id it is given and draws nothing.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {

    private String profileId;

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProfileId(String id) {
        profileId = id;
    }
}
