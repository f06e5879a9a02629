/* Stand-in for what Drive knows of a file: getDriveId() its id, getFileSize() its size in bytes. */
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {

    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    /** The file's id. */
    public DriveId getDriveId() {
        return new DriveId(file);
    }

    /** The file's size in bytes. */
    public long getFileSize() {
        return file.length();
    }
}
