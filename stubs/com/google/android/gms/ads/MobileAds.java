// Stand-in for Google Mobile Ads, whose ad network this project cannot reach: only what Fancade calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration;

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** Answers on the main thread, as the SDK does, whatever thread asked. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Always reports completion, never reaches the network and leaves the context unused.
        Log.v("ads", "initialize with " + requestConfiguration);
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationComplete(new InitializationStatus() {}));
    }
}
