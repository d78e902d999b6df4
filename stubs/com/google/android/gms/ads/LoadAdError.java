// Stand-in for Google Mobile Ads: the error a failed load reports. Every load here fails with
// code 3, "No ad to show." (no fill).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
