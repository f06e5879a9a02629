/* Stand-in for the Facebook SDK's Open Graph object to share: holds its named text and photo values. */
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

public class ShareOpenGraphObject {

    final Map<String, Object> values;

    ShareOpenGraphObject(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putPhoto(String key, SharePhoto photo) {
            values.put(key, photo);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(new HashMap<>(values));
        }
    }
}
