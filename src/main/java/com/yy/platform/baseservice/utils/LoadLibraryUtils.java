package com.yy.platform.baseservice.utils;

import android.content.Context;

public class LoadLibraryUtils {

    /** Tries the library path, then the app's nativeLibraryDir; false when neither loads. */
    public static boolean loadLibrary(Context context, String name) {
        try {
            // Throwable is caught because a failed load throws UnsatisfiedLinkError, an Error. The
            // fallback maps "foo" to "libfoo.so" on Android.
            System.loadLibrary(name);
            return true;
        } catch (Throwable e) {
            try {
                System.load(context.getApplicationInfo().nativeLibraryDir + "/" + System.mapLibraryName(name));
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    }
}
