/* Stand-in for the metadata a Drive file is created with: its title (b); the MIME type (a) is not kept. */
package com.google.android.gms.drive;

public class MetadataChangeSet {

    final String title;

    MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {
        private String title;

        /** Sets the title. */
        public Builder b(String title) {
            this.title = title;
            return this;
        }

        /** Sets the MIME type. */
        public Builder a(String mimeType) {
            return this;
        }

        /** Builds the change set. */
        public MetadataChangeSet a() {
            return new MetadataChangeSet(title);
        }
    }
}
