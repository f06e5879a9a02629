/*
 * Stand-in for the contents of a Drive file: getInputStream() reads the file as it was when opened,
 * getOutputStream() takes new contents, commit(client, changes) commits them to the file,
 * discard(client) discards them.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    final File file;
    private final byte[] current;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(File file, byte[] current) {
        this.file = file;
        this.current = current;
    }

    /** The contents to read. */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(current);
    }

    /** Where to write new contents. */
    public OutputStream getOutputStream() {
        return written;
    }

    /** What has been written so far. */
    byte[] written() {
        return written.toByteArray();
    }

    /** Commits what was written to the file. */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changes) {
        try (OutputStream out = new FileOutputStream(file)) {
            written.writeTo(out);
            return new PendingResult<>(new Status(true, "committed " + file.getName()));
        } catch (IOException e) {
            return new PendingResult<>(new Status(false, e.toString()));
        }
    }

    /** Discards these contents. */
    public void discard(GoogleApiClient client) {
        written.reset();
    }
}
