/* Stand-in for what Drive knows of a file: a() its id, b() its size in bytes. */
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {

    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    /** The file's id. */
    public DriveId a() {
        return new DriveId(file);
    }

    /** The file's size in bytes. */
    public long b() {
        return file.length();
    }
}
