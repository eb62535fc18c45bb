// Stand-in for Google Mobile Ads, whose ad network this project cannot reach: only what Fancade calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
