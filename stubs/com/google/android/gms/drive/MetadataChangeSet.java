/* Stand-in for the metadata a Drive file is created with: its title (setTitle); the MIME type (setMimeType) is not kept. */
package com.google.android.gms.drive;

public class MetadataChangeSet {

    final String title;

    MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {
        private String title;

        /** Sets the title. */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** Sets the MIME type. */
        public Builder setMimeType(String mimeType) {
            return this;
        }

        /** Builds the change set. */
        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
