// Part of the Android host (Robolectric): an Android app runs with "/" as its working directory,
// and the Nordic DFU library's ZIP reader names each entry by its canonical path below it. The
// test JVM runs in the project folder instead, so this shadow resolves the names against "/",
// keeping the library's check that an entry stays inside the target folder.
package com.dradano.start;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
public class ShadowDfuArchiveInputStream {
    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        String path = new File("/", filename).getCanonicalPath();
        if (!path.startsWith(new File("/", intendedDir).getCanonicalPath())) {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
        return path.substring(1);
    }
}
