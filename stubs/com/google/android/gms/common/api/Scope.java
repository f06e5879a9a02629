/* Stand-in for a Play services access scope a GoogleApiClient asks for (Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER). */
package com.google.android.gms.common.api;

public class Scope {
}
