/*
 * Supplies the profiles used when a caller gives its own none, each built fresh on every call,
 * plus a separate logcat logger. The log profile gives nothing but a logcat flag of true, and the
 * channel profile gives a null address and port zero. LogCatLogger can be passed as an ILog to
 * route messages to logcat.
 */
package com.yy.platform.baseservice.profile;

import android.content.Context;
import android.util.Log;

import com.yy.platform.baseservice.YYServiceCore;

/**
 * Gives no logger, no log path and no access point, so the native side logs to sdkPath under the
 * app's files directory and connects to the default service host.
 */
public class DefaultProfileFactory implements ServiceProfileFactory {

    /**
     * Appended to the files directory's absolute path, as the test reads it back, so it keeps its
     * leading slash; it is public and not final, so anything may reassign it.
     */
    public static String sdkPath = "/yyservicesdk.log";

    /**
     * The context is taken and not kept.
     */
    public DefaultProfileFactory(Context context) {
    }

    @Override
    public LogProfile logProfile() {
        return new LogProfile() {
            @Override
            public ILog getLog() {
                return null;
            }

            @Override
            public String logPath() {
                return null;
            }

            @Override
            public boolean isLogCat() {
                return true;
            }
        };
    }

    @Override
    public ChannelProfile channelProfile() {
        return new ChannelProfile() {
            @Override
            public String ipAddress() {
                return null;
            }

            @Override
            public int ipPort() {
                return 0;
            }
        };
    }

    /**
     * Writes each message at info level under YYServiceCore.TAG; built with false, it drops every
     * message.
     */
    public static class LogCatLogger implements LogProfile.ILog {
        private final boolean logCat;

        public LogCatLogger() {
            this(true);
        }

        public LogCatLogger(boolean logCat) {
            this.logCat = logCat;
        }

        @Override
        public void outputLog(String message) {
            if (logCat) {
                Log.i(YYServiceCore.TAG, message);
            }
        }
    }
}
