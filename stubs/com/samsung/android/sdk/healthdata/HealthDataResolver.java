// Stand-in for the Samsung Health SDK and the Samsung Health app behind it (a host): the data store answers from records the run gives it.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads records of one data type from the app: those that pass the filter, in the sort order,
 * each holding only the requested properties.
 */
public class HealthDataResolver {

    public enum SortOrder { ASC, DESC }

    /** A condition on a record's properties. */
    public abstract static class Filter {
        abstract boolean matches(Map<String, Object> record);

        public static <T> Filter eq(final String property, final T value) {
            return new Filter() {
                @Override
                boolean matches(Map<String, Object> record) {
                    return compare(record.get(property), value) == 0;
                }
            };
        }

        public static <T> Filter greaterThan(final String property, final T value) {
            return new Filter() {
                @Override
                boolean matches(Map<String, Object> record) {
                    return record.get(property) != null && compare(record.get(property), value) > 0;
                }
            };
        }

        public static Filter and(final Filter filter, final Filter... filters) {
            return new Filter() {
                @Override
                boolean matches(Map<String, Object> record) {
                    if (!filter.matches(record)) {
                        return false;
                    }
                    for (Filter other : filters) {
                        if (!other.matches(record)) {
                            return false;
                        }
                    }
                    return true;
                }
            };
        }
    }

    /** Numbers by value, anything else by its text; null sorts first. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    public static class ReadRequest {
        final String dataType;
        final String[] properties;
        final Filter filter;
        final String sortProperty;
        final SortOrder sortOrder;

        ReadRequest(Builder builder) {
            dataType = builder.dataType;
            properties = builder.properties;
            filter = builder.filter;
            sortProperty = builder.sortProperty;
            sortOrder = builder.sortOrder;
        }

        public static class Builder {
            private String dataType;
            private String[] properties;
            private Filter filter;
            private String sortProperty;
            private SortOrder sortOrder;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setProperties(String[] properties) {
                this.properties = properties;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public Builder setSort(String property, SortOrder order) {
                this.sortProperty = property;
                this.sortOrder = order;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(this);
            }
        }
    }

    /** The records read. */
    public static class ReadResult implements Iterable<HealthData> {
        private final List<HealthData> data;

        ReadResult(List<HealthData> data) {
            this.data = data;
        }

        @Override
        public Iterator<HealthData> iterator() {
            return data.iterator();
        }
    }

    private final HealthDataStore store;

    /**
     * The handler argument is ignored in this stub. In the Samsung Health SDK, it picks the thread
     * on which result listeners run.
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
    }

    /**
     * This stub filters, sorts and trims the records synchronously, in memory, before returning.
     * In the Samsung Health SDK, the query goes to the Samsung Health app, and the result holder
     * is completed later.
     */
    public HealthResultHolder<ReadResult> read(final ReadRequest request) {
        store.checkConnected();
        List<Map<String, Object>> matching = new ArrayList<>();
        List<Map<String, Object>> all = SamsungHealthApp.records.get(request.dataType);
        if (all != null) {
            for (Map<String, Object> record : all) {
                if (request.filter == null || request.filter.matches(record)) {
                    matching.add(record);
                }
            }
        }
        if (request.sortProperty != null) {
            Comparator<Map<String, Object>> order = new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return HealthDataResolver.compare(a.get(request.sortProperty), b.get(request.sortProperty));
                }
            };
            Collections.sort(matching, request.sortOrder == SortOrder.DESC ? Collections.reverseOrder(order) : order);
        }
        List<HealthData> result = new ArrayList<>();
        for (Map<String, Object> record : matching) {
            Map<String, Object> values = new HashMap<>(record);
            if (request.properties != null) {
                values.keySet().retainAll(Arrays.asList(request.properties));
            }
            result.add(new HealthData(values));
        }
        return new HealthResultHolder<>(new ReadResult(result));
    }
}
