/*
 * Drives YYServiceCore through its public calls against a loopback server socket opened fresh for
 * each test. The tests cover init and deInit counts, failure on a closed port, which logger and
 * log file are used, reconnecting through stored addresses with an empty host, sharing the
 * natively started channel, and network-change counting. Statuses collect in a blocking queue and
 * thread-tagged log lines in a list, and the helpers poll both with time limits. Teardown calls
 * deInit until it returns zero or less.
 */
package com.yy.platform.baseservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.yy.gslbsdk.HttpDnsService;
import com.yy.platform.baseservice.device.DeviceIdProvider;
import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.DefaultProfileFactory;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Drives YYServiceCore as an app does; the native core is the stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class YYServiceCoreTest {
    /**
     * Status codes as listed on IChannelStatusNotify.
     */
    static final int CONNECTED = 1, FAILED = 2, LOST = 3;

    final Context app = RuntimeEnvironment.getApplication();
    final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * Prefixes each message with its thread's name, so a test can check that logging ran on the
     * report thread.
     */
    final LogProfile.ILog logger = message -> logs.add(Thread.currentThread().getName() + ":" + message);
    final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
    /**
     * Written on the callback's thread and read on the test's.
     */
    volatile Thread statusThread;
    final IChannelListener.IChannelStatusNotify callback = status -> {
        statusThread = Thread.currentThread();
        statuses.add(status);
    };
    ServerSocket server;

    @Before
    public void listen() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
    }

    @After
    public void close() throws Exception {
        server.close();
        // deInit returns the inits still left, so the loop stops at 0, or at -2 when nothing was
        // initialised, as the first test shows.
        while (YYServiceCore.deInit() > 0) {
            // a failed test leaves its inits: tear down so the next test starts clean
        }
    }

    /**
     * The channel profile gives host and port, and the log profile gives log and path with logcat
     * off; each test chooses which to leave null.
     */
    static ServiceProfileFactory profile(String host, int port, LogProfile.ILog log, String path) {
        return new ServiceProfileFactory() {
            public LogProfile logProfile() {
                return new LogProfile() {
                    public ILog getLog() { return log; }
                    public String logPath() { return path; }
                    public boolean isLogCat() { return false; }
                };
            }

            public ChannelProfile channelProfile() {
                return new ChannelProfile() {
                    public String ipAddress() { return host; }
                    public int ipPort() { return port; }
                };
            }
        };
    }

    /**
     * Scans the logs every 10 ms for up to 500 rounds, about five seconds, and returns the first
     * message containing part.
     */
    String awaitLog(String part) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (String message : logs) {
                if (message.contains(part)) {
                    return message;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no log with " + part + " in " + logs);
    }

    void awaitStatus(int expected) throws InterruptedException {
        // Starts at 0 so the first round only polls; each poll waits up to five seconds, and a
        // null from a timed-out poll ends the loop and fails. Other statuses are skipped.
        for (Integer status = 0; status != null; status = statuses.poll(5, TimeUnit.SECONDS)) {
            if (status == expected) {
                return;
            }
        }
        fail("no status " + expected);
    }

    void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void everyInitNeedsItsDeInitAndTeardownLetsTheNextInitConnect() throws Exception {
        assertEquals(-2, YYServiceCore.deInit());
        IChannel first = YYServiceCore.init(app, 1, "cn", profile("127.0.0.1", server.getLocalPort(), null, null), callback);
        // Waits at most the five-second timeout set in listen.
        Socket accepted = server.accept();
        assertEquals(CONNECTED, (int) statuses.poll(5, TimeUnit.SECONDS));
        // The status must arrive on a thread other than the test's.
        assertNotSame(Thread.currentThread(), statusThread);
        // A second init while one is live returns the same channel even with a null profile, and
        // adds one to the count: deInit then gives 1, then 0.
        assertSame(first, YYServiceCore.init(app, 1, "cn", null, callback));
        assertEquals(1, YYServiceCore.deInit());
        assertEquals(0, YYServiceCore.deInit());
        accepted.setSoTimeout(5000);
        // End of stream: the last deInit closed the connection.
        assertEquals(-1, accepted.getInputStream().read());

        // After full teardown getInstance still returns a channel, but not the old one.
        IChannel placeholder = YYServiceCore.getInstance();
        assertNotNull(placeholder);
        assertNotSame(first, placeholder);
        IChannel next = YYServiceCore.init(app, 1, "cn", profile("127.0.0.1", server.getLocalPort(), null, null), callback);
        assertNotSame(first, next);
        assertNotSame(placeholder, next);
        assertEquals(CONNECTED, (int) statuses.poll(5, TimeUnit.SECONDS));
        assertEquals(0, YYServiceCore.deInit());
    }

    @Test
    public void aPortWithoutListenerFails() throws Exception {
        // Keep the port, then close the socket so nothing listens and the connect fails.
        int port = server.getLocalPort();
        server.close();
        YYServiceCore.init(app, 2, "cn", profile("127.0.0.1", port, null, null), callback);
        assertEquals(FAILED, (int) statuses.poll(5, TimeUnit.SECONDS));
        assertEquals(0, YYServiceCore.deInit());
    }

    @Test
    public void theFirstCallersLoggerGetsLogsReportAndNativeSetupOnTheReportThread() throws Exception {
        List<String> second = new CopyOnWriteArrayList<>();
        YYServiceCore.setABTest(7);
        YYServiceCore.setReportRegion("eu");
        YYServiceCore.setUseTrans(false);
        YYServiceCore.init(app, 3, "cn", profile("127.0.0.1", server.getLocalPort(), logger, null), callback);
        // Only the first init's logger is used; the second's stays empty.
        YYServiceCore.init(app, 3, "cn", profile("127.0.0.1", server.getLocalPort(), second::add, null), callback);
        YYServiceCore.log("hello");
        // The thread prefix shows log ran on the report thread.
        awaitLog("YYServiceReport:hello");
        String report = awaitLog("report init appId=3");
        assertTrue(report, report.contains("abTest=7,region=eu,netType="));
        assertTrue(report, report.contains(",changeCount="));
        String setup = awaitLog("yyservicesdk setup appId=3 region=cn network=");
        // Ends with useTrans 0 from setUseTrans(false), the A/B value and the stored device id.
        assertTrue(setup, setup.endsWith("useTrans=0 abTest=7 hdid=" + DeviceIdProvider.INSTANCE.getHdid()));
        assertTrue(second.toString(), second.isEmpty());
        // Restore the defaults so later tests start without these settings.
        YYServiceCore.setABTest(0);
        YYServiceCore.setReportRegion(null);
        YYServiceCore.setUseTrans(true);
        assertEquals(1, YYServiceCore.deInit());
        assertEquals(0, YYServiceCore.deInit());
    }

    @Test
    public void withoutLoggerTheNativeSideLogsToTheGivenOrDefaultFile() throws Exception {
        File path = new File(app.getFilesDir(), "caller.log");
        // With no logger, the setup line goes to the profile's file.
        YYServiceCore.init(app, 4, "cn", profile("127.0.0.1", server.getLocalPort(), null, path.getPath()), callback);
        assertEquals(0, YYServiceCore.deInit());
        assertTrue(Files.readString(path.toPath()).contains("yyservicesdk setup appId=4"));

        // A null profile writes the setup line to the file at the default path.
        YYServiceCore.init(app, 5, "cn", null, callback);
        assertEquals(0, YYServiceCore.deInit());
        File defaultPath = new File(app.getFilesDir().getAbsolutePath() + DefaultProfileFactory.sdkPath);
        assertTrue(Files.readString(defaultPath.toPath()).contains("yyservicesdk setup appId=5"));
    }

    @Test
    public void theEmptyHostFallsBackToAddressesStoredFromAResolvedHost() throws Exception {
        // initWithGSLB resolves localhost through HttpDnsService and connects.
        YYServiceCore.initWithGSLB(app, 6, "cn", profile("localhost", server.getLocalPort(), logger, null), callback);
        assertNotNull(HttpDnsService.getService());
        assertEquals(CONNECTED, (int) statuses.poll(5, TimeUnit.SECONDS));
        // The device id, kept to compare after the next init.
        String hdid = awaitLog("setup appId=6").replaceAll(".*hdid=", "");
        // Reflection reaches the private instance to call dnsResolve directly; an unresolvable
        // name gives an empty array.
        Field core = YYServiceCore.class.getDeclaredField("instance");
        core.setAccessible(true);
        assertEquals(0, ((YYServiceCore) core.get(null)).dnsResolve("unknown.invalid".getBytes()).length);
        assertEquals(0, YYServiceCore.deInit());
        // Cleared so the next awaitLog finds the second setup line, not the first.
        logs.clear();

        // An empty host with plain init is still expected to connect through the stored addresses,
        // with the same device id, since it persists in preferences.
        YYServiceCore.init(app, 6, "cn", profile("", server.getLocalPort(), logger, null), callback);
        assertEquals(CONNECTED, (int) statuses.poll(5, TimeUnit.SECONDS));
        assertTrue(awaitLog("setup appId=6").endsWith("hdid=" + hdid));
        assertEquals(0, YYServiceCore.deInit());
    }

    @Test
    public void nativeInitSharesItsChannelAndNetworkChangesReachTheLaterCallback() throws Exception {
        YYServiceCore.loadLib(app);
        // nativeInit connects directly and returns true; repeating it while running returns false.
        assertTrue(YYServiceCore.nativeInit(7, "cn", "127.0.0.1", server.getLocalPort(), true));
        server.accept();
        IChannel channel = YYServiceCore.getInstance();
        // initWithGSLB after nativeInit hands back the same channel and adds to the count, so
        // deInit gives 2, 1, then 0.
        assertSame(channel, YYServiceCore.initWithGSLB(app, 7, "cn", null, callback));
        assertFalse(YYServiceCore.nativeInit(7, "cn", "127.0.0.1", server.getLocalPort(), true));

        // Wi-Fi first, so dropping to no network is a change; the channel reports lost, and Wi-Fi
        // again brings it back to connected on the callback given after nativeInit.
        network(wifi());
        network(null);
        awaitStatus(LOST);
        network(wifi());
        awaitStatus(CONNECTED);
        assertEquals(2, YYServiceCore.deInit());
        assertEquals(1, YYServiceCore.deInit());
        assertEquals(0, YYServiceCore.deInit());
    }

    @Test
    public void networkMonitorCountsOnlyTypeChanges() {
        YYServiceCore.NetworkMonitor monitor = new YYServiceCore.NetworkMonitor();
        monitor.setContext(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi());
        assertEquals(ConnectivityManager.TYPE_WIFI, monitor.getNetworkType());
        // Wi-Fi to Wi-Fi is not a type change, so the count stays 0.
        monitor.onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(0, monitor.getChangeCount());

        shadowOf(cm).setActiveNetworkInfo(null);
        // Wi-Fi to none: type -1, one change, and a change time recorded.
        monitor.onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(-1, monitor.getNetworkType());
        assertEquals(1, monitor.getChangeCount());
        assertTrue(monitor.getLastChangeTime() > 0);
    }
}
