/*
 * Stand-in for the Facebook SDK's share dialog, as BaseActivity.shareToFacebook uses it. There is
 * no Facebook service to post to: any content can be shown, and showing it posts
 * nothing and ends the share as cancelled, told to the registered callback.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphContent;

public class ShareDialog {

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public boolean canShow(ShareOpenGraphContent content) {
        return content != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> shareCallback) {
        callback = shareCallback;
    }

    public void show(ShareOpenGraphContent content) {
        if (callback != null) {
            callback.onCancel();
        }
    }
}
