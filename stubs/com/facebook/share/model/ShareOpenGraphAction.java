/* Stand-in for the Facebook SDK's Open Graph action to share: holds its type and its objects by name. */
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

public class ShareOpenGraphAction {

    final String actionType;
    final Map<String, ShareOpenGraphObject> objects;

    ShareOpenGraphAction(String actionType, Map<String, ShareOpenGraphObject> objects) {
        this.actionType = actionType;
        this.objects = objects;
    }

    public static class Builder {
        private String actionType;
        private final Map<String, ShareOpenGraphObject> objects = new HashMap<>();

        public Builder setActionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            objects.put(key, object);
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(actionType, new HashMap<>(objects));
        }
    }
}
