/*
 * Wraps a dotted numeric version string and orders versions part by part as integers, so 1.10
 * ranks above 1.9.
 */
package com.dradano.appManagement;

public class Version implements Comparable<Version> {

    private String version;
    private final String DEFAULT_VALUE = "0.0.0";

    Version(String version) {
        // Anything that is not digits separated by dots, such as 1.2-beta or null, is stored as
        // 0.0.0.
        if (version == null || !version.matches("[0-9]+(\\.[0-9]+)*")) {
            this.version = DEFAULT_VALUE;
            return;
        }
        this.version = version;
    }


    String get() {
        return this.version;
    }

    @Override
    public int compareTo(Version that) {
        if (that == null)
            return 1;
        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");
        // Missing trailing parts count as 0, so 1.2 compares equal to 1.2.0.
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            // A part with too many digits for an int makes parseInt throw NumberFormatException.
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart)
                return -1;
            if (thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that)
            return true;
        if (that == null)
            return false;
        if (this.getClass() != that.getClass())
            return false;
        // Equality goes through compareTo, so 1 and 1.0.0 are equal.
        return this.compareTo((Version) that) == 0;
    }

}
