// Stand-in for Mars xlog (served only as Android native code): a small working file logger.
package com.tencent.mars.xlog;

/** Sends each line to the logger set with setLogImp; before that, lines are dropped. */
public class Log {
    /** A logger implementation. */
    public interface LogImp {
        void logI(String tag, String text);

        void logW(String tag, String text);

        void logE(String tag, String text);

        void appenderFlush(boolean isSync);
    }

    private static LogImp logImp;

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static void i(String tag, String text) {
        if (logImp != null) logImp.logI(tag, text);
    }

    public static void w(String tag, String text) {
        if (logImp != null) logImp.logW(tag, text);
    }

    public static void e(String tag, String text) {
        if (logImp != null) logImp.logE(tag, text);
    }

    public static void appenderFlush(boolean isSync) {
        if (logImp != null) logImp.appenderFlush(isSync);
    }
}
