/* Stand-in for the files a Drive query found: a() how many, b(i) the i-th. */
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    /** How many files. */
    public int a() {
        return items.size();
    }

    /** The file at the index. */
    public Metadata b(int index) {
        return items.get(index);
    }
}
