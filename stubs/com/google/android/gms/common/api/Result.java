/* Stand-in for a Play services call result: getStatus() gives its Status. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
