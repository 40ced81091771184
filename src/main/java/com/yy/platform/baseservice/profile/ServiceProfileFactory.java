/*
 * Bundles the logging and access-point profiles passed to init.
 */
package com.yy.platform.baseservice.profile;

public interface ServiceProfileFactory {
    LogProfile logProfile();

    ChannelProfile channelProfile();
}
