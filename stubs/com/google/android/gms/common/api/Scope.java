/* Stand-in for a Play services access scope a GoogleApiClient asks for (Drive.b, Drive.c). */
package com.google.android.gms.common.api;

public class Scope {
}
