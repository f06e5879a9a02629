/* Stand-in for the metadata a Drive file is created with: its title (b) and MIME type (a). */
package com.google.android.gms.drive;

public class MetadataChangeSet {

    final String title;
    final String mimeType;

    MetadataChangeSet(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    public static class Builder {
        private String title;
        private String mimeType;

        /** Sets the title. */
        public Builder b(String title) {
            this.title = title;
            return this;
        }

        /** Sets the MIME type. */
        public Builder a(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** Builds the change set. */
        public MetadataChangeSet a() {
            return new MetadataChangeSet(title, mimeType);
        }
    }
}
