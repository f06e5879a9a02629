/* Stand-in for Drive's query filters: eq(field, value) matches files whose field equals the value. */
package com.google.android.gms.drive.query;

public class Filters {

    public static Filter eq(String field, String value) {
        return new Filter(field, value);
    }
}
