/* Stand-in for the Drive fields a query can test: TITLE is the title. */
package com.google.android.gms.drive.query;

public class SearchableField {

    public static final String TITLE = "title";
}
