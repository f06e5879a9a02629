/* Stand-in for the Drive fields a query can test: a is the title. */
package com.google.android.gms.drive.query;

public class SearchableField {

    public static final String a = "title";
}
