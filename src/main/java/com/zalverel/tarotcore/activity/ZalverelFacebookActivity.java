/*
 * Provides a Facebook login screen that, once a profile is known, either shares a reading or opens
 * a shared reading, depending on the launch extras. onCreate reads the extras, inflates the layout
 * and wires the views in initViews, then acts at once if a profile already exists. Otherwise a
 * ProfileTracker waits for the login to change the current profile and does the same follow-up.
 * refreshProfile keeps the picture and greeting in step with the profile and runs on every resume.
 */
package com.zalverel.tarotcore.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.facebook.share.widget.LikeView;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;

import java.util.Arrays;
import java.util.List;

public class ZalverelFacebookActivity extends BaseActivity
	{
    private LoginButton loginButton;

    private ProfilePictureView profilePictureView;
    private TextView greetingText;

    LinearLayout facebookLayout;

    ProfileTracker profileTracker;
    Profile profile;

    /**
     * Only the public profile read permission is requested at login.
     */
    public static final List<String> readPermissions = Arrays.asList("public_profile");
    
    String objectName;
    String action;
    boolean showKeywords = false;

    /**
     * Only one of these drives the follow-up: a facebook_object_id extra wins, and the share
     * extras are not read when it is present.
     */
    Spread shareParams;
    String facebookObjectId = null;

    /**
     * Must run after setContentView because it looks every view up by id. The like box section is
     * hidden whenever the screen was opened to share or to view a shared reading.
     */
    public void initViews() {

        facebookLayout = (LinearLayout) findViewById(AppResources.IdRes.facebook_layout);
        TarotAppController.settingsManager.styleDialogLayout(facebookLayout);

        loginButton = (LoginButton) findViewById(AppResources.IdRes.login_button);
        loginButton.setReadPermissions(readPermissions);
        // Success is not acted on here; the profile tracker below reacts when the login changes
        // the current profile.
        loginButton.registerCallback(facebookManager,new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                ViewUtils.logError(ZalverelFacebookActivity.this,"performLayout",e);
            }
        });

        profilePictureView = (ProfilePictureView) findViewById(AppResources.IdRes.profilePicture);

        greetingText = (TextView) findViewById(AppResources.IdRes.greeting);
        TarotAppController.settingsManager.styleWhiteText(greetingText);

        LinearLayout connectLayout = (LinearLayout) findViewById(AppResources.IdRes.connection_layout);
        if (shareParams != null || facebookObjectId != null) {
            connectLayout.setVisibility(View.GONE);

        }
        else {
            TarotAppController.settingsManager.styleDialogLayout(connectLayout);

            LikeView likeView = (LikeView) findViewById(AppResources.IdRes.like_view);

            likeView.setObjectIdAndType("https://www.facebook.com/ExampleStudio", LikeView.ObjectType.PAGE);
            likeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
            likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);

            TextView galaxyText = (TextView) findViewById(AppResources.IdRes.galaxy_text);
            TarotAppController.settingsManager.styleBodyText(galaxyText, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set ahead of super.onCreate, so it is already true while the base class runs its own
        // creation.
        facebookEnabled = true;

        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            facebookObjectId = extras.getString("facebook_object_id");
            // The share parameters are only built from the extras when no shared-reading id was
            // given.
            if (facebookObjectId == null) {
                objectName = extras.getString("object");
                action = extras.getString("action");
                showKeywords = extras.getBoolean("showKeywords", showKeywords);
                shareParams = Spread.fromBundle(this, extras);
            }
        }
		setContentView(AppResources.LayoutIds.activity_socialnetworking);


        initViews();

        // If a user is already logged in, the share or open happens right away instead of waiting
        // for the tracker.
        profile = Profile.getCurrentProfile();
        profileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

                    profile = currentProfile;
                    refreshProfile();
                    if (shareParams != null) {
                        shareToFacebook(shareParams, action, objectName, showKeywords, true);
                    }
                    else if (facebookObjectId != null) {
                        TarotAppController.cardManager.openSharedReading(ZalverelFacebookActivity.this, accessToken, facebookObjectId);
                    }


                }
            };

        if (profile != null){
            refreshProfile();
            if (shareParams != null) {
                shareToFacebook(shareParams, action, objectName, showKeywords, true);
            }
            else if (facebookObjectId != null) {
                TarotAppController.cardManager.openSharedReading(this, accessToken, facebookObjectId);
            }

        }

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Stops the tracker so profile changes no longer call back into this destroyed activity.
        profileTracker.stopTracking();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume so the greeting matches the current login state.
        refreshProfile();
    }

    private void refreshProfile() {

        // Logged in: show the picture and a greeting with the name. Logged out: clear the picture
        // and show a prompt that depends on whether a shared reading is waiting.
        if (profile != null) {
            profilePictureView.setProfileId(profile.getId());
            String facebookName = profile.getName();
            greetingText.setText(getString(AppResources.StringIds.hello_user, facebookName));
        } else {
            profilePictureView.setProfileId(null);
            if (facebookObjectId == null) {
                greetingText.setText("Log in to Facebook to post your readings.");
            }
            else {
                greetingText.setText("Log in to Facebook to view this shared reading.");
            }
        }
    }
	
	}
