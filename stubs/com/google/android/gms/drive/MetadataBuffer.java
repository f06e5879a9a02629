/* Stand-in for the files a Drive query found: getCount() how many, get(i) the i-th. */
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    /** How many files. */
    public int getCount() {
        return items.size();
    }

    /** The file at the index. */
    public Metadata get(int index) {
        return items.get(index);
    }
}
