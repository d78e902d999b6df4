// Stand-in for Google Mobile Ads: the status handed to the initialization listener. No ad
// network adapters exist here, so it carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
