/* Stand-in for the Facebook SDK's photo to share: holds the bitmap, the user-generated flag and the caption. */
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {

    final Bitmap bitmap;
    final boolean userGenerated;
    final String caption;

    SharePhoto(Builder builder) {
        bitmap = builder.bitmap;
        userGenerated = builder.userGenerated;
        caption = builder.caption;
    }

    public static class Builder {
        private Bitmap bitmap;
        private boolean userGenerated;
        private String caption;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            this.userGenerated = userGenerated;
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
