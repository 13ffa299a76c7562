package com.jallelin.pph.logger;

import java.io.IOException;

/**
 * Tagged logging at three levels. Call flush before reading log files so buffered lines reach
 * disk.
 */
public interface PPHLogger {
    void info(String tag, String text);
    void error(String tag, String text);

    void warning(String tag, String text);

    void flush();

    /**
     * Zip log files. Log files zipped are the ones from the past 14 days only
     * @return zip file path
     */
    String zipLogs() throws IOException;

    void deleteOldLogFiles();
}
