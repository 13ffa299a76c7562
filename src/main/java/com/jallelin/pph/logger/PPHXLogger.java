/*
 * Writes app logs through the Mars xlog native appender into a pphliblogger folder under the app's
 * files directory, and packs recent logs into a zip. getSharedInstance creates one shared instance
 * lazily, and that instance opens the appender once. info, error and warning forward to xlog's
 * static Log. zipLogs flushes the appender, deletes expired files through PPHXLoggerUtils, then
 * zips the remaining .xlog files newest first, up to a size cap.
 */
package com.jallelin.pph.logger;

import android.content.Context;

import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PPHXLogger implements PPHLogger {
    private File fileDir;
    /**
     * Read only in the constructor, so it must be set before the first getSharedInstance call to
     * turn console output on.
     */
    public static Boolean isDebug = false;
    static PPHXLogger sharedInstance;
    PPHXLogger(File fileDir) {
        this.fileDir = fileDir;

        // Both native libraries must be loaded before any Xlog call below.
        System.loadLibrary("c++_shared");
        System.loadLibrary("marsxlog");

        int level = 2;
        int mode = 0;
        String name = "PPHLibLogger";
        String path = fileDir.getAbsolutePath() + "/pphliblogger";
        int cacheDays = 7;

        // The same folder serves as both log and cache directory. Files carry the "PPHLibLogger"
        // prefix, which PPHXLoggerUtils.isFileExpired requires before it will treat a file as
        // dated.
        Xlog.appenderOpen(level, mode, path, path, name, cacheDays, "");

        Xlog.setConsoleLogOpen(isDebug);

        // Routes the static Log calls used by info, error and warning to this appender.
        Log.setLogImp(new Xlog());
    }

    public static PPHLogger getSharedInstance(Context context) {
        // Created on first use from the context's files directory. Later calls return the same
        // instance, whatever context they pass.
        if (sharedInstance == null) {
            sharedInstance = new PPHXLogger(context.getFilesDir());
        }
        return sharedInstance;
    }

    @Override
    public void info(String tag, String text) {
        Log.i(tag, text);
    }
    @Override
    public void error(String tag, String text) {
        Log.e(tag, text);
    }

    @Override
    public void warning(String tag, String text) {
        Log.w(tag, text);
    }

    @Override
    public void flush() {
        // Pushes buffered entries to disk so the files are complete before they are read or
        // deleted.
        Log.appenderFlush(true);
    }

    /**
     * Compares names as strings. Because log names put a yyyyMMdd date after a fixed prefix, this
     * order follows the date.
     */
    private static int compareFilenames(File file1, File file2) {
        return file1.getName().compareTo(file2.getName());
    }

    private void zipFolder(String sourceFolderPath, String zipPath) throws IOException {
        FileOutputStream fos = new FileOutputStream(zipPath);
        ZipOutputStream zos = new ZipOutputStream(fos);

        File folder = new File(sourceFolderPath);
        File[] listFiles = folder.listFiles();

        // sort in descending order (latest files first and least chance of exceeding max allowable zip file size)
        Arrays.sort(
                listFiles,
                new Comparator<File>() {
                    @Override
                    public int compare(final File file1, final File file2) {
                        return compareFilenames(file2, file1);
                    }
                }
        );
        android.util.Log.d("zipFolder", "Zip directory: " + folder.getName());
        // Each file's size is added before the file is filtered, so skipped files also count
        // toward the 5 000 000-byte cap. Example: files of 3 MB and then 2.5 MB reach 5.5 MB at
        // the second, so only the first is zipped and the loop stops.
        int totalFolderSize = 0;
        for (File file : listFiles) {
            totalFolderSize += file.length();
            if (totalFolderSize > 5000000) {
                break;
            }
            String filename = file.getName();
            // Only .xlog files no more than 14 days old are added. Cache files and anything else
            // in the folder are skipped.
            if (!filename.endsWith(".xlog") ||
                    PPHXLoggerUtils.isFileExpired(new Date(), filename)) {
                continue;
            }
            android.util.Log.d("zipFolder", "Adding file: " + filename);

            // Copies each file into its own entry, named after the file, in 1024-byte chunks.
            byte[] buffer = new byte[1024];
            FileInputStream fis = new FileInputStream(file);
            zos.putNextEntry(new ZipEntry(file.getName()));
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
            fis.close();
        }
        zos.close();
    }

    @Override
    public String zipLogs() throws IOException {
        // Flushing first puts the latest buffered entries into the files. Deleting first removes
        // expired files before the folder is zipped, and the zip replaces any earlier one at the
        // same path.
        flush();

        deleteOldLogFiles();

        String sourceFolderPath = fileDir.getAbsolutePath() + "/pphliblogger/";
        String zipPath = fileDir.getAbsolutePath() + "/pphliblogger.zip";
        zipFolder(sourceFolderPath, zipPath);
        return zipPath;
    }

    @Override
    public void deleteOldLogFiles() {
        flush();

        String sourceFolderPath = fileDir.getAbsolutePath() + "/pphliblogger/";
        Date currentDate = new Date();
        PPHXLoggerUtils.deleteOldLogFiles(sourceFolderPath, currentDate);
    }
}
