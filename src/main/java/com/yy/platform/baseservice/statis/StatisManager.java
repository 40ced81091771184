/*
 * Holds, as one process-wide instance, the settings the init report needs. init stores the A/B
 * value, region and network monitor, reset puts back zero, empty and null, and reportInit joins
 * them with the app's details into one log line. Every method locks the instance, so a report
 * never mixes old and new settings.
 */
package com.yy.platform.baseservice.statis;

import com.yy.platform.baseservice.YYServiceCore;

public class StatisManager {

    private static final StatisManager instance = new StatisManager();

    private int abTest = 0;
    private String region = "";
    private YYServiceCore.NetworkMonitor monitor = null;

    public static StatisManager getInstance() {
        return instance;
    }

    public synchronized void init(int abTest, String region, YYServiceCore.NetworkMonitor monitor) {
        this.abTest = abTest;
        this.region = region;
        this.monitor = monitor;
    }

    public synchronized void reset() {
        abTest = 0;
        region = "";
        monitor = null;
    }

    /** Writes the init report through YYServiceCore.log; nothing before init or after reset. */
    public synchronized void reportInit(long appId, String appName, String appVer, String sdkVersion) {
        // A null monitor marks the state before init or after reset; the report reads network
        // type, state, change count and change time from it.
        if (monitor == null) {
            return;
        }
        YYServiceCore.log("report init appId=" + appId + ",appName=" + appName + ",appVer=" + appVer
                + ",sdkVersion=" + sdkVersion + ",abTest=" + abTest + ",region=" + region
                + ",netType=" + monitor.queryNetworkType() + ",netState=" + monitor.getNetworkState()
                + ",changeCount=" + monitor.getChangeCount() + ",lastChangeTime=" + monitor.getLastChangeTime());
    }
}
