package com.yy.platform.baseservice.profile;

/**
 * The access point the channel connects to. An empty address means the default service host.
 */
public interface ChannelProfile {
    String ipAddress();

    /**
     * Read together with ipAddress; DefaultProfileFactory gives 0.
     */
    int ipPort();
}
