/* Stand-in for the id of a Drive file: asDriveFile() gives the file. */
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    /** The file with this id. */
    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }
}
