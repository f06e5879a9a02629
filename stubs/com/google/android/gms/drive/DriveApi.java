/*
 * Stand-in for the Google Drive API: a small working store that keeps each file, by its title, in
 * the folder drive-standin under the app's files folder. query finds files by title, newDriveContents()
 * makes new empty contents, getRootFolder() is the root folder (where files are created),
 * requestSync() syncs (nothing to do).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveApi {

    static File folder(GoogleApiClient client) {
        File folder = new File(client.context.getFilesDir(), "drive-standin");
        folder.mkdirs();
        return folder;
    }

    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<>();
        File[] files = folder(client).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (query.matches(file.getName())) {
                    found.add(new Metadata(file));
                }
            }
        }
        return new PendingResult<>(new MetadataBufferResult(new MetadataBuffer(found)));
    }

    /** New empty contents, for creating a file. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(new Status(true, "new contents"), new DriveContents(null, new byte[0])));
    }

    /** The root folder. */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(folder(client));
    }

    /** Syncs with the server: there is none, so nothing to do. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<>(new Status(true, "synced"));
    }

    public static class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** The contents. */
        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static class MetadataBufferResult implements Result {
        private final MetadataBuffer buffer;

        MetadataBufferResult(MetadataBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return new Status(true, buffer.getCount() + " found");
        }

        /** The files found. */
        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }
}
