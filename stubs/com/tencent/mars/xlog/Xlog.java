// Stand-in for Mars xlog (served only as Android native code): a small working file logger.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends plain-text lines to logDir/namePrefix_yyyyMMdd.xlog, one file a day, buffered until
 * flushed. Lines below the level (2 info, 3 warning, 4 error) are dropped.
 */
public class Xlog implements Log.LogImp {
    private static final int LEVEL_INFO = 2;
    private static final int LEVEL_WARNING = 3;
    private static final int LEVEL_ERROR = 4;

    private static String logDir;
    private static String namePrefix;
    private static int level;
    private static boolean consoleLogOpen;
    private static final StringBuilder buffer = new StringBuilder();

    /**
     * mode, cacheDir, cacheDays and pubKey are ignored: lines stay plain text and buffered until
     * appenderFlush, whereas Mars xlog compresses them, encrypts them when given a public key and
     * in sync mode writes at once.
     */
    public static void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix,
                                    int cacheDays, String pubKey) {
        Xlog.level = level;
        Xlog.logDir = logDir;
        Xlog.namePrefix = namePrefix;
        new File(logDir).mkdirs();
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        consoleLogOpen = isOpen;
    }

    private static synchronized void write(int lineLevel, String levelName, String tag, String text) {
        if (lineLevel < level) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " [" + levelName + "][" + tag + "] " + text + "\n";
        if (consoleLogOpen) {
            System.out.print(line);
        }
        buffer.append(line);
    }

    @Override public void logI(String tag, String text) { write(LEVEL_INFO, "I", tag, text); }
    @Override public void logW(String tag, String text) { write(LEVEL_WARNING, "W", tag, text); }
    @Override public void logE(String tag, String text) { write(LEVEL_ERROR, "E", tag, text); }

    @Override
    public synchronized void appenderFlush(boolean isSync) {
        if (logDir == null || buffer.length() == 0) {
            return;
        }
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(logDir, namePrefix + "_" + day + ".xlog"), true)) {
            writer.write(buffer.toString());
            buffer.setLength(0);
        } catch (IOException e) {
            System.out.println("xlog: " + e);
        }
    }
}
