package com.yy.platform.baseservice.profile;

public interface LogProfile {
    /** A logger object, which takes priority over logPath. */
    ILog getLog();

    /** A log file for the native side, used when getLog gives none. */
    String logPath();

    boolean isLogCat();

    /**
     * In the tests, messages arrive on the report thread.
     */
    interface ILog {
        void outputLog(String message);
    }
}
