// Part of the Android host (Robolectric): an Android app runs with "/" as its working directory,
// and the Nordic DFU library's ZIP reader names each entry by its canonical path below it. The
// test JVM runs in the project folder instead, so this shadow resolves the names against "/".
package com.dradano.start;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
public class ShadowDfuArchiveInputStream {
    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        return new File(new File("/", intendedDir), filename).getCanonicalPath().substring(1);
    }
}
