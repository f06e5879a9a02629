/* Stand-in for a Drive query: files whose title passes every filter. */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private final List<Filter> filters;

    Query(List<Filter> filters) {
        this.filters = filters;
    }

    /** Whether a file with this title is found. */
    public boolean matches(String title) {
        for (Filter filter : filters) {
            if (SearchableField.TITLE.equals(filter.field) && !filter.value.equals(title)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        /** Builds the query. */
        public Query build() {
            return new Query(new ArrayList<>(filters));
        }
    }
}
