/* Stand-in for a Play services API a GoogleApiClient is built with (only Drive.API here). */
package com.google.android.gms.common.api;

public class Api {
}
