package com.yy.platform.baseservice;

public interface IChannelListener {

    /**
     * Receives the channel's connection status on the report thread: 1 connected, 2 failed,
     * 3 lost.
     */
    interface IChannelStatusNotify {
        /**
         * Values match CONNECTED, FAILED and LOST in YYServiceCoreTest.
         */
        void onStatus(int status);
    }
}
