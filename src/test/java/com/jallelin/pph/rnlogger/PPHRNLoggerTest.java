/*
 * Calls the PPHRNLogger module through Js and inspects the zip that zipLogs returns. The first
 * test logs one line at each level and finds them in today's PPHLibLogger_yyyyMMdd.xlog inside the
 * zip. The second test plants an old log, a recent log and a file that is not a log in the
 * logger's folder, then checks what zipLogs packs and deletes, and what deleteOldLogFiles removes
 * on its own.
 */
package com.jallelin.pph.rnlogger;

import android.content.Intent;

import com.dradano.start.Js;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PPHRNLoggerTest {
    private final Js js = new Js();

    @Test
    public void linesReachTheLogFilesAndTheZip() throws Exception {
        js.launch(new Intent());
        // The log calls pass a timeout of 0, while zipLogs waits up to 5000 ms for its promise.
        js.call("PPHRNLogger", "info", Js.list("Tag", "info line"), 0);
        js.call("PPHRNLogger", "warning", Js.list("Tag", "warning line"), 0);
        js.call("PPHRNLogger", "error", Js.list("Tag", "error line"), 0);
        Js.Result zip = js.call("PPHRNLogger", "zipLogs", Js.list(), 5000);
        // zip.value is the path of the zip file, opened below.
        assertTrue(zip.resolved);

        // Today's file name is formatted with Locale.US, so the digits do not depend on the device
        // locale.
        String today = "PPHLibLogger_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".xlog";
        try (ZipFile file = new ZipFile((String) zip.value)) {
            ZipEntry entry = file.getEntry(today);
            String text = new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            // Each line carries a level letter (I, W or E) and the tag in brackets.
            assertTrue(text.contains("[I][Tag] info line"));
            assertTrue(text.contains("[W][Tag] warning line"));
            assertTrue(text.contains("[E][Tag] error line"));
        }
    }

    @Test
    public void oldLogFilesAreDeletedAndLeftOutOfTheZip() throws Exception {
        js.launch(new Intent());
        // the shared logger keeps the files folder of the app that first made it
        File dir = new File(new File((String) js.call("PPHRNLogger", "zipLogs", Js.list(), 5000).value).getParentFile(),
                "pphliblogger");
        // The zip is written beside the pphliblogger folder, so its parent directory locates the
        // log folder.
        dir.mkdirs();
        // An old dated log that the pruning below removes.
        File old = new File(dir, "PPHLibLogger_20200101.xlog");
        // A log dated 14 days back, which both zipLogs and deleteOldLogFiles keep.
        File recent = new File(dir, "PPHLibLogger_" + new SimpleDateFormat("yyyyMMdd", Locale.US)
                .format(new Date(System.currentTimeMillis() - 14L * 24 * 3600 * 1000)) + ".xlog");
        // A file that is not a log; it stays on disk but is left out of the zip.
        File other = new File(dir, "notes.txt");
        for (File file : new File[]{old, recent, other}) {
            Files.write(file.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        }
        Js.Result zip = js.call("PPHRNLogger", "zipLogs", Js.list(), 5000);
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile((String) zip.value)) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        assertTrue(names.contains(recent.getName()));
        assertFalse(names.contains(old.getName()) || names.contains(other.getName()));
        // zipLogs deletes the old file as well as skipping it.
        assertFalse(old.exists());

        // Recreating the old file checks that deleteOldLogFiles prunes it without a zip.
        Files.write(old.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        js.call("PPHRNLogger", "deleteOldLogFiles", Js.list(), 0);
        assertFalse(old.exists());
        // Only the old dated log is removed; the recent log and the unrelated file stay.
        assertTrue(recent.exists() && other.exists());
    }
}
