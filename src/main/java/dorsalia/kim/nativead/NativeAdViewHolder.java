/*
 * Holds a native ad layout in a RecyclerView and registers each child view with the ad view, so
 * the ad's assets can later be bound into them.
 */
package dorsalia.kim.nativead;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAdView;

import dorsalia.kim.LottoDrawMachine.R;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {

    public NativeAdViewHolder(View view) {
        super(view);
        // The root view must be a NativeAdView. Any other view makes this cast throw
        // ClassCastException.
        NativeAdView adView = (NativeAdView) view;

        // The media view is looked up by id inside the root. If the layout does not contain that
        // id, null is passed.
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        // Register the view used for each individual asset.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
    }
}
