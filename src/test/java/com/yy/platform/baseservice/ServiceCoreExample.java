/*
 * Shows the app-side flow end to end. A loopback server socket serves as the access point, and the
 * factory sends logs to standard output and points the channel at that socket's port. init gets a
 * callback that prints each status, and the test accepts one connection, waits briefly, then
 * prints what deInit returns.
 */
package com.yy.platform.baseservice;

import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * What an app does: point the channel at an access point (here a local socket), log through its own
 * logger, watch the status, then shut down. Run by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCoreExample {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a free port, with a backlog of 5, bound to loopback only;
        // the socket closes after deInit.
        try (ServerSocket accessPoint = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            ServiceProfileFactory profile = new ServiceProfileFactory() {
                public LogProfile logProfile() {
                    return new LogProfile() {
                        public ILog getLog() { return message -> System.out.println("log: " + message); }
                        public String logPath() { return null; }
                        public boolean isLogCat() { return false; }
                    };
                }

                public ChannelProfile channelProfile() {
                    return new ChannelProfile() {
                        public String ipAddress() { return "127.0.0.1"; }
                        public int ipPort() { return accessPoint.getLocalPort(); }
                    };
                }
            };
            // Status 1 is labelled connected, matching the codes on IChannelStatusNotify.
            YYServiceCore.init(RuntimeEnvironment.getApplication(), 1001, "cn", profile,
                    status -> System.out.println("status: " + status + (status == 1 ? " (connected)" : "")));
            // Blocks until the channel connects, then drops that connection at once.
            accessPoint.accept().close();
            // Leaves time for the status and log lines to be delivered on the report thread before
            // shutdown.
            Thread.sleep(500);
            System.out.println("deInit: " + YYServiceCore.deInit());
        }
    }
}
