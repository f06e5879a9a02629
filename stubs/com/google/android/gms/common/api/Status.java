/* Stand-in for Play services' Status of a call: isSuccess() success, getStatusMessage() the message. */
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
    public Status getStatus() {
        return this;
    }

    /** The status message. */
    public String getStatusMessage() {
        return message;
    }

    /** Whether the call succeeded. */
    public boolean isSuccess() {
        return success;
    }
}
