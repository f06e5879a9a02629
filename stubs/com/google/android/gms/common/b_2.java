/*
 * Stand-in for the shrunk Play services helper that gives the open-source licence notice shown on
 * the Google credits screen: a() the instance, b() the notice text.
 */
package com.google.android.gms.common;

import android.content.Context;

public class b_2 {

    private static final b_2 INSTANCE = new b_2();

    public static b_2 a() {
        return INSTANCE;
    }

    public String b(Context context) {
        return "Google Play services is not part of this build: Drive backup and analytics run on"
                + " small local stand-ins written for this project, which include no third-party code"
                + " and so carry no further open-source licence notices.";
    }
}
