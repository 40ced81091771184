package com.yy.platform.baseservice;

import android.os.Handler;

import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.statis.StatisManager;

/**
 * A channel made with libLoad true is registered with the native library, which connects it and
 * reports its status through onStatus. Otherwise it stays Java-only and never reports.
 */
public class Channel implements IChannel {

    private final Handler handler;
    private final LogProfile.ILog logger;
    private final boolean libLoad;
    /**
     * Volatile because startConnect and release may run on another thread than the handler's,
     * which reads it in the posted task.
     */
    private volatile IChannelListener.IChannelStatusNotify callback = null;

    public Channel(Handler handler, LogProfile.ILog logger) {
        this(handler, logger, false);
    }

    public Channel(Handler handler, LogProfile.ILog logger, boolean libLoad) {
        this.handler = handler;
        this.logger = logger;
        this.libLoad = libLoad;
    }

    public void initReport(long appId, String appName, String appVer, String sdkVersion) {
        StatisManager.getInstance().reportInit(appId, appName, appVer, sdkVersion);
    }

    public void startConnect(String host, int port, IChannelListener.IChannelStatusNotify cb) {
        // Set before connecting, so a status the native side reports straight away finds the
        // callback.
        callback = cb;
        if (libLoad) {
            // A null host reaches the native side as an empty string.
            connect(host == null ? "" : host, port);
        }
    }

    /** code: 0 no network, 1 Wi-Fi, 2 other. */
    public void onNetworkChange(int code) {
        if (libLoad) {
            networkChange(code);
        }
    }

    public void release() {
        // Cleared first, so any status still queued on the handler is dropped.
        callback = null;
        if (libLoad) {
            releaseNative();
        }
    }

    /** Called by the native side; the status reaches the callback on the handler's thread. */
    void onStatus(final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (logger != null) {
                    logger.outputLog("channel status:" + status);
                }
                // Read once, so a release between the check and the call cannot leave it null.
                IChannelListener.IChannelStatusNotify cb = callback;
                if (cb != null) {
                    cb.onStatus(status);
                }
            }
        });
    }

    private native int connect(String host, int port);

    private native int networkChange(int code);

    private native void releaseNative();
}
