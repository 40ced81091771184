package com.yy.platform.baseservice.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the device id and the native side's DNS store in the app's preferences, so both outlive
 * a restart.
 */
public enum DeviceIdProvider {
    INSTANCE;

    /**
     * Null until init. getHdid needs init first; the DNS store methods treat a missing init as
     * empty or failed.
     */
    private SharedPreferences prefs = null;

    public synchronized void init(Context context, long appId) {
        prefs = context.getSharedPreferences("yyservice_device", Context.MODE_PRIVATE);
    }

    /** Made on the first call and kept from then on. */
    public synchronized String getHdid() {
        String hdid = prefs.getString("hdid", null);
        if (hdid == null) {
            // Takes the 36-character UUID text and drops its four dashes, leaving 32 hex
            // characters.
            hdid = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString("hdid", hdid).commit();
        }
        return hdid;
    }

    public synchronized String[] loadDnsStore() {
        String stored = prefs == null ? "" : prefs.getString("dns_store", "");
        // Checked because "".split(",") gives one empty entry, not none.
        return stored.isEmpty() ? new String[0] : stored.split(",");
    }

    /** Returns 0 when stored, -1 before init or when the store cannot be written. */
    public synchronized int flushDnsStore(String[] data) {
        if (prefs == null) {
            return -1;
        }
        // Entries are joined with commas, so an entry holding a comma comes back split.
        return prefs.edit().putString("dns_store", String.join(",", data)).commit() ? 0 : -1;
    }
}
