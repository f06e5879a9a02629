/* Stand-in for the Facebook SDK's Sharer; only its Result type (a finished share) is used. */
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
