/* Stand-in for Play services' Status of a call: c() success, b() the message. */
package com.google.android.gms.common.api;

public class Status implements Result {

    private final boolean success;
    private final String message;

    public Status(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /** The status itself (a Status is its own result). */
    @Override
    public Status t_() {
        return this;
    }

    /** The status message. */
    public String b() {
        return message;
    }

    /** Whether the call succeeded. */
    public boolean c() {
        return success;
    }
}
