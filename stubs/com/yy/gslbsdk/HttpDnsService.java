/*
 * Stand-in for the HTTP DNS library (com.yy.gslbsdk), which no registry serves: it resolves
 * through the JVM's resolver instead of an HTTP DNS server, and keeps the last answer for each
 * host.
 */
package com.yy.gslbsdk;

import android.content.Context;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HttpDnsService {

    private static HttpDnsService service = null;

    private final Executor executor;
    private final Map<String, String[]> resolved = new ConcurrentHashMap<>();

    private HttpDnsService(Executor executor) {
        this.executor = executor;
    }

    public static synchronized HttpDnsService getService() {
        return service;
    }

    /** Makes the one service, or returns the one there is; null executor: a background thread. */
    public static synchronized HttpDnsService getService(Context context, String appId, Executor executor,
                                                         String accountId, String secret) {
        if (service == null) {
            service = new HttpDnsService(executor != null ? executor : Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "HttpDns");
                thread.setDaemon(true);
                return thread;
            }));
        }
        return service;
    }

    /** Returns the last answer for host at once, and refreshes it in the background. */
    public DnsResultInfo getIpsByHostAsync(final String host) {
        DnsResultInfo info = new DnsResultInfo();
        info.mIps = resolved.getOrDefault(host, info.mIps);
        executor.execute(() -> getIpsByHost(host, false));
        return info;
    }

    /** Resolves now; the flag is taken and not used here. An unknown host gives no addresses. */
    public DnsResultInfo getIpsByHost(String host, boolean flag) {
        DnsResultInfo info = new DnsResultInfo();
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            String[] ips = new String[addresses.length];
            for (int i = 0; i < ips.length; i++) {
                ips[i] = addresses[i].getHostAddress();
            }
            resolved.put(host, ips);
            info.mIps = ips;
        } catch (Exception e) {
            // no answer: empty mIps
        }
        return info;
    }
}
