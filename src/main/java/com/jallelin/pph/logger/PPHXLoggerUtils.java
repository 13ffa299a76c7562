/*
 * Date helpers for log files named "PPHLibLogger_yyyyMMdd.xlog". They decide from a file's name
 * whether it is more than 14 days old and delete such files from a folder. PPHXLogger uses
 * isFileExpired both for deletion and for choosing files to zip, so the two follow one rule.
 */
package com.jallelin.pph.logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PPHXLoggerUtils {

    // Date in ISO format
    final static String ISO_DATE = "yyyy-MM-dd";

    public static Boolean isFileExpired(Date currentDate, String filename) {
        // A name is never treated as expired, and so is kept, if it lacks the prefix or the xlog
        // ending or is not exactly 26 characters long. 26 is the prefix, "_", eight digits and
        // ".xlog" together.
        if (!filename.startsWith("PPHLibLogger")
                || !filename.endsWith("xlog")
                || filename.length() != 26) return false;

        String filenameTimestampString = getFilenameTimestampString(filename);

        try {
            Date fileCreationDate = toDate(filenameTimestampString, "yyyy-MM-dd");
            // Counts whole days elapsed, truncated, and expires a file only past 14. A file dated
            // 15 days back at midnight gives 15 and expires. If parsing fails, toDate returns
            // null, getTime throws, and the catch leaves the file unexpired.
            int diff = (int) ((currentDate.getTime() - fileCreationDate.getTime()) / (1000 * 60 * 60 * 24)); // in days
            if (diff > 14) {
                return true;
            }
        }  catch (Exception e) {
            System.out.println("Error in checkAddToZip: " + e);
        }
        return false;
    }

    private static String getFilenameTimestampString(String filename) {
        // Takes the text between "_" and the first "." and inserts dashes, so "_yyyyMMdd.xlog"
        // yields "yyyy-MM-dd" for the ISO pattern.
        String timestamp = filename.split("\\.")[0].split("_")[1];
        return timestamp.substring(0, 4) + "-" +
                timestamp.substring(4, 6) + "-" +
                timestamp.substring(6, 8);
    }

    /**
     * Returns null instead of throwing when the string does not match the pattern.
     */
    public static Date toDate(String s, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        try {
            return sdf.parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    public static void deleteOldLogFiles(String sourceFolderPath, Date currentDate) {
        File folder = new File(sourceFolderPath);
        File[] files = folder.listFiles();

        // listFiles returns null when the folder does not exist or cannot be listed, for example
        // before any log has been written.
        if (files == null) {
            System.out.println("No old log files found");
            return;
        }

        for (File file : files) {
            String filename = file.getName();
            // A failed deletion is only printed, and the loop moves on to the remaining files.
            if (isFileExpired(currentDate, file.getName())) {
                try {
                    if (file.delete()) {
                        System.out.println("Deleted " + filename + " successfully on " + currentDate);
                    } else {
                        System.out.println("Failed to delete " + filename + " on " + currentDate);
                    }
                } catch (Exception e) {
                    System.out.println("Failed to delete old files, received: " + e);
                }
            }
        }
    }
}
