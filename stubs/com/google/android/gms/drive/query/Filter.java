/* Stand-in for one Drive query filter: a field that must equal a value (only the title is searchable). */
package com.google.android.gms.drive.query;

public class Filter {

    final String field;
    final String value;

    Filter(String field, String value) {
        this.field = field;
        this.value = value;
    }
}
