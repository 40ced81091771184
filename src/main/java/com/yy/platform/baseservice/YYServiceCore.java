/*
 * Starts and stops a process-wide service core that loads a native library, initialises it with
 * app, region and network details, and wraps it in a shared Channel that callers obtain through
 * init, initWithGSLB, nativeInit or getInstance. Each init path records the Context, starts the
 * report executor and its handler, sets up device ids and statistics, and prefetches a DNS result
 * before the native init call. The class keeps its state in static fields, guarded by the class
 * lock on its synchronized methods: the state and init counter, the live and fallback channels,
 * the logger and the DNS prefetch. deInit undoes an init only once every init call has been
 * matched, and NetworkMonitor turns connectivity broadcasts into channel network-change
 * notifications.
 */
package com.yy.platform.baseservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.yy.gslbsdk.DnsResultInfo;
import com.yy.gslbsdk.HttpDnsService;
import com.yy.platform.baseservice.device.DeviceIdProvider;
import com.yy.platform.baseservice.task.ReportExecutor;
import com.yy.platform.baseservice.profile.DefaultProfileFactory;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.statis.StatisManager;
import com.yy.platform.baseservice.utils.LoadLibraryUtils;

public class YYServiceCore {

    public static String TAG = "YYSDK_S";
    /**
     * May be null when no HttpDnsService exists yet; resolveDefaultHost and dnsResolve then catch
     * the exception from the lookup and log it.
     */
    private static HttpDnsService dnsService = null;
    private static DnsResultInfo dnsResult = null;
    /**
     * Names the host that dnsResult was fetched for, so a prefetched result is reused only for
     * that same host.
     */
    private static String dnsResultHost = null;
    private static Channel channel = null;
    /**
     * Stays null until the first full deInit, which creates it so getInstance still returns a
     * channel after the live one is released.
     */
    private static Channel fallbackChannel = null;

    // -1: not initialised, 0/1: initialising, 2: native library initialised
    private static int state = -1;
    /**
     * Counts calls to init, initWithGSLB and nativeInit, including calls that reuse an existing
     * channel; deInit tears down only when it falls back to zero.
     */
    private static int initCount = 0;
    private static Context context = null;
    private static ServiceProfileFactory profileFactory = null;
    private static Handler handler = null;
    /**
     * Read each time a queued log message runs, so swapping it also changes the output of messages
     * already posted.
     */
    private static LogProfile.ILog logger = new DefaultProfileFactory.LogCatLogger();
    /**
     * Eager singleton that owns the network monitor and notify forwarder; it is the object handed
     * to the native init and deinit calls.
     */
    private static YYServiceCore instance = new YYServiceCore();
    private NetworkMonitor networkMonitor = null;

    /**
     * These three settings are read only while a channel is being created, so they take effect
     * only when set before init.
     */
    private static boolean useTrans = true;
    private static int abTest = 0;
    private static String reportRegion = "";

    private static boolean loadNativeLibrary(Context context) {
        if (!LoadLibraryUtils.loadLibrary(context, "yyservicesdk")) {
            Log.e(YYServiceCore.TAG, "load yyservicesdk failed");
            YYServiceCore.log("load yyservicesdk failed");
            return false;
        }
        return true;
    }

    private YYServiceCore() {
        networkMonitor = new NetworkMonitor();
    }

    public static synchronized void setUseTrans(boolean trans) {
        useTrans = trans;
    }

    public static synchronized void setABTest(int abtest) {
        abTest = abtest;
    }

    public static synchronized void setReportRegion(String region) {
        reportRegion = region;
        // Null is stored as the empty string so the statistics init never receives a null region.
        if (reportRegion == null) {
            reportRegion = "";
        }
    }

    /**
     * Returns the shared channel; a second call with a channel already present only retargets
     * status callbacks, if a forwarder exists, and does not reconnect.
     */
    public static synchronized IChannel init(final Context context
            , long appId, String region, ServiceProfileFactory profileFactory
            , IChannelListener.IChannelStatusNotify cb){
        initCount++;
        Log.i(TAG, "init yyservicesdk times:"+initCount);
        boolean libLoad = false;
        // The library is loaded early only when the profile supplies a logger, so JNI logging can
        // be enabled before native init; otherwise createChannel loads it later.
        if(profileFactory != null && profileFactory.logProfile() != null && profileFactory.logProfile().getLog() != null){
            // Only the default LogCat logger is replaced, so a custom logger installed earlier
            // stays in place here.
            if(logger != null && (logger instanceof DefaultProfileFactory.LogCatLogger)){
                logger = profileFactory.logProfile().getLog();
            }
            libLoad = loadNativeLibrary(context);
            if(libLoad){
                enableJNILog();
            }
        }
        return createChannel(libLoad, context, appId, region, profileFactory, cb);
    }
    public static synchronized IChannel initWithGSLB(final Context context
            , long appId, String region, ServiceProfileFactory profileFactory
            , IChannelListener.IChannelStatusNotify cb){
        initCount++;
        Log.i(TAG, "init WithGSLB yyservicesdk times:"+initCount);
        boolean libLoad = false;
        if(profileFactory != null && profileFactory.logProfile() != null && profileFactory.logProfile().getLog() != null){
            if(logger != null && (logger instanceof DefaultProfileFactory.LogCatLogger)){
                logger = profileFactory.logProfile().getLog();
            }
            libLoad = loadNativeLibrary(context);
            if(libLoad){
                enableJNILog();
            }
        }

        if(channel == null) {
            // The service is created only when none exists, before createChannel captures it
            // through the no-argument getService.
            if (HttpDnsService.getService() == null) {
                HttpDnsService.getService(context, "YOUR_APP_ID", null, "", "");
            }
            return createChannel(libLoad, context, appId, region, profileFactory, cb);
        }else {
            if (instance.notifyForwarder != null) {
                instance.notifyForwarder.setDelegate(cb);
            }
            return channel;
        }
    }

    /**
     * Runs the whole setup once, in this order: context, monitor, executor, device id, statistics,
     * DNS prefetch, profile, native init, channel, report init, connect. Later calls only retarget
     * callbacks.
     */
    private static synchronized IChannel createChannel(boolean libLoad, final Context context
            , long appId, String region, ServiceProfileFactory profileFactory
            , IChannelListener.IChannelStatusNotify cb){
        if(channel == null) {
            // State 0 marks setup in progress; a deInit at this point returns -2 because state is
            // below 1.
            state = 0;
            YYServiceCore.context = context;

            instance.networkMonitor.setContext(YYServiceCore.context);

            ReportExecutor.start();
            handler = ReportExecutor.getHandler();
            DeviceIdProvider.INSTANCE.init(YYServiceCore.context, appId);
            StatisManager.getInstance().init(abTest, reportRegion, instance.networkMonitor);

            dnsService = HttpDnsService.getService();
            resolveDefaultHost();

            // A null factory falls back to the default profile, so the rest of this method can
            // call profileFactory without a null check.
            if(profileFactory == null){
                YYServiceCore.profileFactory = new DefaultProfileFactory(context);
            }else{
                YYServiceCore.profileFactory = profileFactory;
            }

            // Mode 1 means the profile's logger, 2 the profile's log path, and 3 a default path
            // under the app files directory. The mode itself is never passed on; it only picks
            // logPath and which native init is called.
            int logMode = 3;
            String logPath = "";
            String gslbHost = "";
            int gslbPort = 0;
            LogProfile.ILog profileLogger = null;
            boolean isLogCat = false;
            if(YYServiceCore.profileFactory.logProfile() != null) {
                if (YYServiceCore.profileFactory.logProfile().getLog() != null) {
                    logMode = 1;
                    profileLogger = YYServiceCore.profileFactory.logProfile().getLog();
                } else if (YYServiceCore.profileFactory.logProfile().logPath() != null && !YYServiceCore.profileFactory.logProfile().logPath().isEmpty()) {
                    logMode = 2;
                    logPath = YYServiceCore.profileFactory.logProfile().logPath();
                }
                isLogCat = YYServiceCore.profileFactory.logProfile().isLogCat();
            }
            if(logMode == 3){
                logPath = context.getFilesDir().getAbsolutePath() + DefaultProfileFactory.sdkPath;
            }

            // With no channel profile the connect call receives an empty host and port 0.
            if(YYServiceCore.profileFactory.channelProfile() != null &&
                    YYServiceCore.profileFactory.channelProfile().ipAddress() != null){
                gslbHost = YYServiceCore.profileFactory.channelProfile().ipAddress();
            }
            if(YYServiceCore.profileFactory.channelProfile() != null){
                gslbPort = YYServiceCore.profileFactory.channelProfile().ipPort();
            }

            // A logger from the profile always wins here, even over a custom logger set by an
            // earlier init call.
            if(profileLogger != null){
                logger = profileLogger;
            }

            String appName = getAppName(YYServiceCore.context);
            // Strings reach the native side as bytes in the platform default charset; a null
            // region becomes an empty array.
            byte[] appNameBytes = appName.getBytes();
            String appVer = getAppVersion(YYServiceCore.context);
            byte[] appVerBytes = appVer.getBytes();
            String version = version();
            byte[] versionBytes = version.getBytes();
            byte[] regionBytes = region == null?"".getBytes():region.getBytes();

            // State 1 lets deInit proceed even if native init throws below; only state 2 makes
            // deInit call deInitLibrary.
            state = 1;
            if(!libLoad){
                libLoad = loadNativeLibrary(context);
            }
            if(libLoad){
                try {
                    // Primes the cached network type on first use so that the code mapping below
                    // sees a real type and not the -100 sentinel.
                    instance.networkMonitor.getNetworkType();
                    int networkStatus = instance.networkMonitor.mapNetworkTypeToCode();
                    // The logger variant receives no log path, because native output goes through
                    // the supplied Java logger instead of a file.
                    if(profileLogger != null){
                        initLibraryLogger(instance, appNameBytes, appVerBytes
                                , versionBytes, appId, regionBytes
                                , networkStatus, isLogCat, useTrans, abTest);
                    }else {
                        initLibrary(instance, appNameBytes, appVerBytes
                                , versionBytes, appId, regionBytes
                                , networkStatus, logPath.getBytes(), isLogCat, useTrans, abTest);
                    }
                    // State 2 is set only after the native init call returns without throwing.
                    state = 2;
                    channel = newChannelWrapper(appId, networkStatus, logger, true);
                }catch (Throwable e){
                    Log.e(YYServiceCore.TAG, "init yyservicesdk failed");
                    YYServiceCore.log("init yyservicesdk failed");
                    libLoad = false;
                    // A failed native init still yields a non-native channel, so callers always
                    // receive a non-null IChannel.
                    channel = newChannelWrapper(appId, 0, logger, false);
                }
            }else{
                // This path passes profileLogger, which is null unless the profile supplied a
                // logger, unlike the catch branch above that passes the global logger.
                channel = newChannelWrapper(appId, 0, profileLogger, false);
            }

            // Report init happens whether or not the library is up; connecting and network
            // monitoring below need the native library.
            channel.initReport(appId, appName, appVer, version);
            if(libLoad) {
                channel.startConnect(gslbHost, gslbPort, cb);
                instance.networkMonitor.registerReceiver();
            }
        }else{
            if(instance.notifyForwarder != null){
                instance.notifyForwarder.setDelegate(cb);
            }
        }
        return channel;
    }

    /**
     * Returns -2 when not initialised, the remaining count while other inits are outstanding, 0
     * after full teardown, and -3 if teardown throws. For example, two inits then two deInits
     * return 1 and then 0.
     */
    public static synchronized int deInit(){
        try {
            Log.i(TAG, "deInit yyservicesdk current state:" + state);
            if (state < 1) {
                return -2;
            }

            initCount--;
            Log.i(TAG, "deInit after yyservicesdk times:" + initCount);
            if (initCount > 0) {
                return initCount;
            }

            // The receiver is removed first so that no broadcast reaches the channel while it is
            // being released.
            instance.networkMonitor.unregisterReceiver();
            if (state == 2) {
                deInitLibrary(instance);
            }

            releaseChannel();

            StatisManager.getInstance().reset();

            ReportExecutor.stop();

            Log.i(TAG, "deInit yyservicesdk success");
            // Resetting to -1 lets a later init run the full setup again; initCount is already
            // zero here.
            state = -1;
            return 0;
        }catch (Throwable e){
            Log.i(TAG, "deInit ex:"+ e.getMessage());
            return -3;
        }
    }

    private static String getAppName(Context ctx){
        try {
            ApplicationInfo applicationInfo = ctx.getApplicationInfo();
            // Any exception, such as a missing label resource, is turned into an empty name so
            // that init never fails on it.
            String appName = ctx.getResources().getString(applicationInfo.labelRes);
            if(appName == null){
                appName = "";
            }
            return appName;
        }catch (Throwable e){
            return "";
        }
    }

    private static String getAppVersion(Context ctx){
        try {
            // A missing versionName or any lookup error gives an empty version string.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String version = pi.versionName;
            if (version == null) {
                version = "";
            }
            return version;
        }catch (Throwable e){
            return "";
        }
    }
    /**
     * Sent to the native library as sdkVersion and to initReport as the SDK version.
     */
    public static String version(){
        return "3.2.1";
    }

    /**
     * Instance method on the object handed to the native side; any exception gives an empty byte
     * array.
     */
    public byte[] hdid(){
        try {
            return DeviceIdProvider.INSTANCE.getHdid().getBytes();
        }catch (Throwable e){
            log("ex:"+ e.getMessage());
            return "".getBytes();
        }
    }
    /**
     * Starts an async lookup and records its host so that the first dnsResolve for that host can
     * use it without blocking.
     */
    private static void resolveDefaultHost(){
        try {
            dnsResult = dnsService.getIpsByHostAsync("aplbs.service.example");
            dnsResultHost = "aplbs.service.example";
        }catch (Throwable e){
            log("ex:"+ e.getLocalizedMessage());
        }
    }
    /**
     * Returns the last prefetched result when it is for hostName and has addresses, and blocks on
     * a lookup otherwise. Every call starts a new async lookup for the next call.
     */
    public String[] dnsResolve(byte[] hostName){
        // Returned unchanged when the lookup fails or gives no addresses, so callers get an empty
        // array, never null.
        String[] ips = new String[0];
        try {
            String host = new String(hostName);
            // For example, resolving the same host twice in a row answers the second call from the
            // prefetch if that prefetch holds addresses; switching to another host blocks on a
            // fresh lookup.
            if (dnsResult != null && host.equals(dnsResultHost)
                    && dnsResult.mIps != null && dnsResult.mIps.length != 0) {
                ips = dnsResult.mIps;
            } else {
                DnsResultInfo retInfo = dnsService.getIpsByHost(host, true);
                if (retInfo != null && retInfo.mIps != null) {
                    ips = retInfo.mIps;
                }
            }

            dnsResult = dnsService.getIpsByHostAsync(host);
            dnsResultHost = host;
        }catch (Throwable e){
            log("ex:"+ e.getLocalizedMessage());
        }
        return ips;
    }
    public String[] dnsStoreLoad(){
        return DeviceIdProvider.INSTANCE.loadDnsStore();
    }
    public int dnsStoreFlush(String[] data){
        return DeviceIdProvider.INSTANCE.flushDnsStore(data);
    }

    /**
     * Logging is asynchronous through ReportExecutor, and exceptions from the logger are written
     * to LogCat instead of being thrown.
     */
    public static void log(final String message){
        ReportExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.outputLog(message);
                }catch (Throwable e){
                    Log.w(YYServiceCore.TAG, "ex:"+e.getLocalizedMessage());
                }
            }
        });
    }

    public void nativeLog(byte[] message){
        // Decodes the native bytes with the platform default charset before queuing them.
        log(new String(message));
    }

    /**
     * Returns null before any init, the live channel while one exists, and the fallback channel
     * after a full deInit.
     */
    public static synchronized IChannel getInstance(){
        if(channel == null){
            return fallbackChannel;
        }
        return channel;
    }

    /**
     * Only a channel that has the library loaded is registered with the native side through
     * newChannel; otherwise the Java object works on its own.
     */
    private static Channel newChannelWrapper(long appID, final int networkType,
                                      LogProfile.ILog logger, boolean libLoad) {
        Channel obj = new Channel(handler, logger, libLoad);
        if (libLoad) {
            newChannel(obj, networkType);
        }
        return obj;
    }
    /**
     * Returns -1 when there is no channel. Otherwise it releases the channel and installs a fresh
     * fallback that uses the same handler and logger.
     */
    private static int releaseChannel(){
        if(channel == null){
            return -1;
        }else {
            channel.release();
            channel = null;
            fallbackChannel = new Channel(handler, logger);
        }
        return 0;
    }

    private static native int enableJNILog();
    private static native int initLibrary(final Object obj, final byte[] appName, final byte[] appVersion
            , final byte[] sdkVersion, long appID, final byte[] regionBuff, int networkStatus
            , final byte[] fileLog, boolean log2Logcat, boolean isUseTrans, int abTest);
    private static native int initLibraryLogger(final Object obj, final byte[] appName, final byte[] appVersion
            , final byte[] sdkVersion, long appID, final byte[] regionBuff,
            int networkStatus, boolean log2Logcat, boolean isUseTrans, int abTest);

    private static native int deInitLibrary(final Object obj);

    protected static native long increaseId();

    private static native int newChannel(Channel channel, int netType);

    /**
     * Stores the Context that nativeInit relies on, so it must run first; nativeInit neither loads
     * the library nor takes a Context.
     */
    public static synchronized void loadLib(Context ctx){
        context = ctx;
        loadNativeLibrary(context);
    }

    /**
     * Returns true only when this call created the channel; with a channel present it returns
     * false, but initCount has still been incremented and must be matched by deInit.
     */
    public static synchronized boolean nativeInit(long gid, String region, String testip, int testport, boolean isSupportTrans){
        setUseTrans(isSupportTrans);

        initCount++;
        Log.i(TAG, "init nativeInit yyservicesdk times:"+initCount);
        if(channel == null){
            state = 1;
            instance.networkMonitor.setContext(context);
            ReportExecutor.start();
            handler = ReportExecutor.getHandler();
            DeviceIdProvider.INSTANCE.init(context, gid);
            StatisManager.getInstance().init(abTest, reportRegion, instance.networkMonitor);
            dnsService = HttpDnsService.getService();
            resolveDefaultHost();

            // This path always logs through a LogCat logger and ignores any profile, because no
            // factory is passed in.
            logger = new DefaultProfileFactory.LogCatLogger(false);
            String appName = getAppName(context);
            byte[] appNameBytes = appName.getBytes();
            String appVer = getAppVersion(context);
            byte[] appVerBytes = appVer.getBytes();
            String version = version();
            byte[] versionBytes = version.getBytes();
            byte[] regionBytes = region == null?"".getBytes():region.getBytes();

            try{
                instance.networkMonitor.getNetworkType();
                int networkStatus = instance.networkMonitor.mapNetworkTypeToCode();
                // If the library was never loaded, this native call throws UnsatisfiedLinkError,
                // which the catch turns into a non-native channel.
                initLibraryFromNative(instance, appNameBytes, appVerBytes
                        , versionBytes, gid, regionBytes
                        , networkStatus, isSupportTrans, abTest);
                state = 2;
                channel = newChannelWrapper(gid, networkStatus, logger, true);
            }catch (Throwable e){
                Log.e(TAG, "initSDK FromNative failed:"+ e.getMessage());
                YYServiceCore.log("initSDK FromNative failed:"+ e.getMessage());
                channel = newChannelWrapper(gid, 0, logger, false);
            }

            Log.i(TAG, "initSDK FromNative success:appVer="+ appVer
                    + ",region="+ region + ",testip="+ testip);
            YYServiceCore.log("initSDK FromNative success:appVer="+ appVer
                    + ",region="+ region + ",testip="+ testip);
            channel.initReport(gid, appName, appVer, version);
            // The forwarder starts with no delegate, so status updates are dropped until init or
            // initWithGSLB supplies one.
            instance.notifyForwarder = new NotifyForwarder();
            // Unlike createChannel, this path connects and registers the receiver even when native
            // init failed.
            channel.startConnect(testip, testport, instance.notifyForwarder);
            instance.networkMonitor.registerReceiver();
            return true;
        }
        return false;
    }

    /**
     * Sits between the channel and the current status listener so the listener can be swapped
     * without reconnecting the channel.
     */
    private static class NotifyForwarder implements IChannelListener.IChannelStatusNotify{

        private IChannelListener.IChannelStatusNotify delegate;

        public void setDelegate(IChannelListener.IChannelStatusNotify caller){
            delegate = caller;
        }

        @Override
        public void onStatus(final int status) {
            // Exceptions from the delegate are caught and logged so they never propagate back into
            // the channel that reports the status.
            try {
                if(delegate != null) {
                    delegate.onStatus(status);
                }
            }catch (Throwable e){
                Log.e(TAG, "init from native to notify status ex:"+ e.getMessage());
                YYServiceCore.log("init from native to notify status ex:"+ e.getMessage());
            }
        }
    }
    /**
     * Caches the active connectivity type and reports changes to the live channel. Until the first
     * check, the type holds the sentinel -100, and -1 means no connected network.
     */
    public static class NetworkMonitor extends BroadcastReceiver {

        private int networkType = -100;
        private long lastChangeTime = 0;
        private int changeCount = 0;
        /**
         * Holds the ordinal of NetworkInfo.State for the active network, or -1 when it is not
         * connected or cannot be read.
         */
        private int networkState = -100;
        private Context context = null;
        private boolean registered = false;

        public void setContext(Context ctx){
            context = ctx;
        }
        /**
         * Queries connectivity only while the type is still -100; later changes arrive through
         * broadcasts and checkNetworkChange.
         */
        public int getNetworkType(){
            if(networkType == -100) {
                YYServiceCore.log("init to check Network");
                updateNetworkState(context);
            }
            return networkType;
        }
        /**
         * Reads the current active type without changing the cached type. On failure it returns
         * the cached value and sets networkState to -1.
         */
        public int queryNetworkType(){
            int ret = networkType;
            try {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(cm != null) {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null && info.getState() != null) {
                        networkState = info.getState().ordinal();
                        ret = info.getType();
                        if(ret != networkType){
                            YYServiceCore.log("Network state type changed,previous status:" + networkType
                                    + ",now status:"+ret);
                        }
                    }else{
                        networkState = -1;
                        YYServiceCore.log("Network state is invalidate,last type:" + ret);
                    }
                }else{
                    networkState = -1;
                    YYServiceCore.log("Network state is invalidate,last type:" + ret);
                }
            }catch (Throwable e){
                YYServiceCore.log("Network state ex:"+ e.getMessage());
                networkState = -1;
                YYServiceCore.log("Network state is invalidate,last type:" + ret);
            }
            return ret;
        }
        public int getNetworkState(){return networkState;}
        public long getLastChangeTime(){return lastChangeTime;}
        public int getChangeCount(){return changeCount;}

        /**
         * Maps the cached type to the code given to the native library: wifi 1, mobile 2, and 0
         * for any other type, for no network and for the sentinel.
         */
        private int mapNetworkTypeToCode(){
            int ret = 0;
            if(networkType == ConnectivityManager.TYPE_WIFI){
                ret = 1;// wifi
            }else if(networkType == ConnectivityManager.TYPE_MOBILE){
                ret = 2; // mobile
            }
            return ret;
        }
        /**
         * The cached type changes only when the active network is CONNECTED; any other outcome,
         * including an exception, sets both type and state to -1.
         */
        private void updateNetworkState(Context context){
            boolean connected = false;
            try {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(cm != null) {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null && info.getState() != null) {
                        NetworkInfo.State state = info.getState();
                        networkState = state.ordinal();
                        YYServiceCore.log("Network value is " + info.getType() + ",state=" + state);

                        // A network that is connecting, suspended or disconnected counts as not
                        // connected, so the -1 values below replace the state ordinal just stored.
                        if (state == NetworkInfo.State.CONNECTED) {
                            if (networkType == info.getType()) {
                                connected = true;
                                YYServiceCore.log("Network type not changed:"+ networkType);
                            } else {
                                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                                    connected = true;
                                    YYServiceCore.log("Network is TYPE_WIFI");
                                    networkType = ConnectivityManager.TYPE_WIFI;
                                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                                    connected = true;
                                    YYServiceCore.log("Network is TYPE_MOBILE");
                                    networkType = ConnectivityManager.TYPE_MOBILE;
                                } else {
                                    connected = true;
                                    networkType = info.getType();
                                    YYServiceCore.log("Network is :" + networkType);
                                }
                            }
                        }
                    }
                }
            }catch (Throwable e){
                YYServiceCore.log("Network ex:"+ e.getMessage());
            }
            if(!connected){
                networkState = -1;
                networkType = -1;
                YYServiceCore.log("Network is invalidate");
            }
        }
        @Override
        public void onReceive(Context context, final Intent intent) {
            YYServiceCore.log("receive Network broadcast");
            checkNetworkChange();
        }

        /**
         * For example, moving from wifi (TYPE_WIFI, 1) to mobile (TYPE_MOBILE, 0) raises
         * changeCount, stores the time in seconds and sends code 2; losing the network gives type
         * -1 and sends code 0.
         */
        private void checkNetworkChange(){
            // check network change
            int last = networkType;

            updateNetworkState(context);

            try {
                if (last != networkType) {
                    changeCount ++;
                    lastChangeTime = System.currentTimeMillis()/1000;
                    YYServiceCore.log("Network type changed,previous status:" + last);
                    // Skipped when no channel exists, for example after a full deInit. Any
                    // non-negative type other than wifi is reported as 2 here, while
                    // mapNetworkTypeToCode gives 0 for types other than wifi and mobile.
                    if(channel != null){
                        if(networkType == ConnectivityManager.TYPE_WIFI){
                            channel.onNetworkChange(1);
                        }else if(networkType >= 0){
                            channel.onNetworkChange(2);
                        }else{
                            channel.onNetworkChange(0);
                        }
                    }
                }
            }catch (Throwable e){
                YYServiceCore.log("Network checkNotifyNetworkChange ex:"+ e.getMessage());
            }
        }

        /**
         * Uses the Context set through setContext, so setContext must be called before this. The
         * flag lets unregisterReceiver skip a receiver that was never registered.
         */
        protected void registerReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(this, filter);
            registered = true;
        }

        protected void unregisterReceiver() {
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }
    }

    private static native int initLibraryFromNative(final Object obj, final byte[] appName, final byte[] appVersion
            , final byte[] sdkVersion, long appID, final byte[] region
            , int netType, boolean supportTrans, int abTest);

    /**
     * Created only by nativeInit; on the other paths it stays null, and the callback goes straight
     * to startConnect.
     */
    private NotifyForwarder notifyForwarder = null;
}
