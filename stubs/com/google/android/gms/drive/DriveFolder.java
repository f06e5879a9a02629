/*
 * Stand-in for a Drive folder: createFile writes a file under the title of the change set, with
 * the contents given; a file already there under that title is replaced.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveFolder {

    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes, DriveContents contents) {
        File file = new File(folder, changes.title);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(contents.written());
            return new PendingResult<>(new DriveFileResult(new Status(true, "created " + changes.title), new DriveFile(file)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(new Status(false, e.toString()), null));
        }
    }

    public static class DriveFileResult implements Result {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** The file made. */
        public DriveFile getDriveFile() {
            return file;
        }
    }
}
