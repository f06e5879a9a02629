/* Stand-in for a Play services call result: t_() gives its Status. */
package com.google.android.gms.common.api;

public interface Result {
    Status t_();
}
