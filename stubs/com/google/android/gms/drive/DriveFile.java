/*
 * Stand-in for a Drive file, kept as a file on this machine: open gives its contents (to read
 * back, and to write and commit), delete(client) deletes it.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DriveFile {

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    /** Opens the file; mode (read only or write only) and the progress listener are not needed here. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object progressListener) {
        try {
            byte[] current = Files.readAllBytes(file.toPath());
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(true, "opened " + file.getName()), new DriveContents(file, current)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(false, e.toString()), null));
        }
    }

    /** Deletes the file. */
    public PendingResult<Status> delete(GoogleApiClient client) {
        boolean deleted = file.delete();
        return new PendingResult<>(new Status(deleted, deleted ? "deleted " + file.getName() : "could not delete " + file.getName()));
    }
}
