/*
 * Adapts AdColony native ad view callbacks to an AdMarvel mediation listener. The constructor used
 * decides the mode: a native request keeps a weak reference to an AdMarvelNativeAd, and any other
 * request keeps a weak reference to an AdMarvelAd. When a request is filled, the adapter's muted
 * and volume settings are applied to the view first. After that, the view is either wrapped in a
 * vertical layout and reported through onReceiveAd, or parsed into a metadata map on the native ad
 * and reported through onReceiveNativeAd. The remaining callbacks each map to one listener method,
 * and only log when no listener was given.
 */
package com.admarvel.android.admarveladcolonyadapter;

import android.content.Context;
import android.widget.LinearLayout;

import com.adcolony.sdk.AdColonyNativeAdView;
import com.adcolony.sdk.AdColonyNativeAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.nativeads.AdMarvelNativeCta;
import com.admarvel.android.ads.nativeads.AdMarvelNativeImage;
import com.admarvel.android.ads.nativeads.AdMarvelNativeMetadata;
import com.admarvel.android.ads.nativeads.AdMarvelNativeVideoView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class InternalAdColonyNativeAdListener extends AdColonyNativeAdViewListener {

    private final AdMarvelAdapterListener adMarvelAdapterListener;
    /**
     * Only one of these two references is set, depending on the constructor, and the other stays
     * null. Because they are weak, the ad objects can be collected, so every use checks get() for
     * null first.
     */
    private WeakReference mAdmarvelNativeAdReference;
    private WeakReference mAdmarvelAdReference;
    /**
     * Chooses the branch in onRequestFilled: parse into the native ad, or wrap the view in a
     * layout.
     */
    private final boolean mIsNativeAdRequest;
    private Context mContext;
    private final AdMarvelAdColonyAdapter mAdcolonyAdapter;

    /**
     * Native mode: sets mAdmarvelNativeAdReference and leaves mAdmarvelAdReference null, so
     * onLeftApplication fires no pixel for these requests.
     */
    public InternalAdColonyNativeAdListener(AdMarvelAdapterListener adapterListener,
            AdMarvelAdColonyAdapter adapter, AdMarvelNativeAd nativeAd, Context context) {

        this.adMarvelAdapterListener = adapterListener;
        mIsNativeAdRequest = true;
        mAdcolonyAdapter = adapter;
        mAdmarvelNativeAdReference = new WeakReference(nativeAd);
        mContext = context;
    }

    /**
     * Non-native mode: sets mAdmarvelAdReference and leaves the native reference null, so
     * updateAndParseNativeAd would return false here.
     */
    public InternalAdColonyNativeAdListener(AdMarvelAdapterListener adapterListener,
            AdMarvelAdColonyAdapter adapter, Context context, AdMarvelAd admarvelad) {

        this.adMarvelAdapterListener = adapterListener;
        mIsNativeAdRequest = false;
        mAdcolonyAdapter = adapter;
        mContext = context;
        mAdmarvelAdReference = new WeakReference(admarvelad);
    }

    /**
     * Copies the filled view's content into a string-keyed map and hands it to the native ad's
     * updateNativeAdFromAdapter. Returns true only if that call finished. It returns false if the
     * native ad has been collected, the view is null, or anything throws. Empty strings are
     * skipped, so their keys are absent: a title "Puzzle" with description "" yields displayName
     * but no shortMessage.
     */
    private boolean updateAndParseNativeAd(AdColonyNativeAdView adView) {
        try {

            HashMap<String, Object> metadataMap = new HashMap<String, Object>();
            if (mAdmarvelNativeAdReference == null || mAdmarvelNativeAdReference.get() == null
                    || adView == null) {
                return false;
            }

            HashMap<String, AdMarvelNativeMetadata> nativeMetadataMap = null;
            AdMarvelNativeCta nativeCta = null;

            AdMarvelNativeVideoView videoView = null;
            if (adView != null) {
                // The video wrapper is always added, because adView was already checked for null
                // above.
                videoView = new AdMarvelNativeVideoView(mContext,
                        (AdMarvelNativeAd) mAdmarvelNativeAdReference.get());
                videoView.setNativeVideoView(adView);
                metadataMap.put("nativeVideoView", videoView);
            }

            if (adView.getTitle() != null && adView.getTitle().length() > 0) {
                metadataMap.put("displayName", adView.getTitle());
            }

            if (adView.getDescription() != null && adView.getDescription().length() > 0) {
                metadataMap.put("shortMessage", adView.getDescription());
            }

            // The icon is added only when its ImageView holds a drawable; an empty icon view adds
            // no "icon" key.
            if (adView.getIcon() != null && adView.getIcon().getDrawable() != null) {
                AdMarvelNativeImage nativeImage = new AdMarvelNativeImage();
                nativeImage.setDrawableResource(adView.getIcon().getDrawable());
                metadataMap.put("icon", nativeImage);
            }

            if (adView.getAdvertiserName() != null && adView.getAdvertiserName().length() > 0) {
                String advertiserName = adView.getAdvertiserName();
                try {
                    AdMarvelNativeMetadata adMarvelNativeMetadata = new AdMarvelNativeMetadata();
                    adMarvelNativeMetadata.setType("string");
                    adMarvelNativeMetadata.setValue(advertiserName);
                    // The advertiser name goes into a nested map under "metadatas", typed as
                    // "string" and keyed "appPublisherName", not into the top-level map.
                    nativeMetadataMap = new HashMap<String, AdMarvelNativeMetadata>();
                    nativeMetadataMap.put("appPublisherName", adMarvelNativeMetadata);
                    metadataMap.put("metadatas", nativeMetadataMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // engagement button
            if (adView.isEngagementEnabled() && adView.getEngagementButton() != null) {
                // A failure while building the call-to-action is swallowed, so the rest of the
                // parsed content is still delivered without a "cta" entry.
                try {
                    nativeCta = new AdMarvelNativeCta();
                    nativeCta.setCtaButton(adView.getEngagementButton());
                    metadataMap.put("cta", nativeCta);
                } catch (Exception e) {
                }
            }
            ((AdMarvelNativeAd) mAdmarvelNativeAdReference.get())
                    .updateNativeAdFromAdapter(metadataMap);

            return true;
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public void onClicked(AdColonyNativeAdView ad) {
        if (this.adMarvelAdapterListener != null) {
            // The click is reported with an empty string argument.
            this.adMarvelAdapterListener.onClickAd("");
            Logging.log("Adcolony adapter : onClicked");
        } else {
            Logging.log("Adcolony adapter : onClicked .. No listener Found");
        }
    }

    @Override
    public void onClosed(AdColonyNativeAdView ad) {
        if (this.adMarvelAdapterListener != null) {
            Logging.log("AdColony Adapter : onClosed ");
            this.adMarvelAdapterListener.onClose();
        } else {
            Logging.log("AdColony Adapter : onClosed - no listener found");
        }
    }

    /**
     * Callback required by the AdColony listener type; no listener method is called for it.
     */
    @Override
    public void onIAPEvent(AdColonyNativeAdView ad, String product_id, int engagement_type) {
        // in-app purchase events are ignored
    }

    @Override
    public void onLeftApplication(AdColonyNativeAdView ad) {

        Logging.log("Adcolony adapter : onLeftApplication");

        // The "open" pixel fires only in non-native mode, because only that constructor sets
        // mAdmarvelAdReference, and only while both the ad and the context are present.
        if (mAdmarvelAdReference != null && mAdmarvelAdReference.get() != null && mContext != null) {
            // pixel code
            ((AdMarvelAd) mAdmarvelAdReference.get()).firePixelOfCustomAdEvents(
                    "open", mContext, null);
        }

    }

    @Override
    public void onMuted(AdColonyNativeAdView ad) {
        if (this.adMarvelAdapterListener != null) {
            Logging.log("AdColony Adapter : onMuted ");
            // Muting maps to onAudioStop, and unmuting below maps to onAudioStart.
            this.adMarvelAdapterListener.onAudioStop();
        } else {
            Logging.log("AdColony Adapter : onMuted - no listener found");
        }
    }

    @Override
    public void onNativeVideoFinished(AdColonyNativeAdView ad) {
        if (this.adMarvelAdapterListener != null) {
            Logging.log("AdColony Adapter : onNativeVideoFinished");
            this.adMarvelAdapterListener
                    .onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents.COMPLETE, null);
        } else {
            Logging.log("AdColony Adapter : onNativeVideoFinished - no listener found");
        }
    }

    @Override
    public void onNativeVideoStarted(AdColonyNativeAdView ad) {
        if (this.adMarvelAdapterListener != null) {
            Logging.log("AdColony Adapter : onNativeVideoStarted");
            this.adMarvelAdapterListener.onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents.START, null);
        } else {
            Logging.log("AdColony Adapter : onNativeVideoStarted - no listener found");
        }
    }

    @Override
    public void onOpened(AdColonyNativeAdView ad) {
        if (this.adMarvelAdapterListener != null) {
            Logging.log("AdColony Adapter : onOpened ");

            // AdColony's opened event is reported as an expand.
            this.adMarvelAdapterListener.onExpand();
        } else {
            Logging.log("AdColony Adapter : onOpened - no listener found");
        }
    }

    @Override
    public void onRequestFilled(AdColonyNativeAdView adView) {
        if (this.adMarvelAdapterListener != null) {
            Logging.log("AdColony Adapter : onRequestFilled");

            if (mAdcolonyAdapter != null) {
                // Mutes only when the setting equals "true" ignoring case, so "TRUE" mutes. Any
                // other value leaves the view's default as it is rather than unmuting.
                if (mAdcolonyAdapter.mutedSetting != null && "true".equalsIgnoreCase(mAdcolonyAdapter.mutedSetting)) {
                    adView.setMuted(true);
                }

                if (mAdcolonyAdapter.volumeSetting != null && mAdcolonyAdapter.volumeSetting.length() > 0) {
                    try {
                        // The setting is parsed as a double and narrowed to float, so "0.5"
                        // becomes 0.5f. A value that cannot be parsed, such as "loud", is ignored
                        // and the default volume stays.
                        adView.setVolume((float)Double.parseDouble(mAdcolonyAdapter.volumeSetting));
                    } catch (Exception e) {
                    }
                }
            }

            // Non-native result: the ad view sits on top of a vertical layout, with the engagement
            // button below it when one is enabled.
            if (!mIsNativeAdRequest) {
                LinearLayout linearLayout = new LinearLayout(mContext);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(adView);

                if (adView.isEngagementEnabled() && adView.getEngagementButton() != null) {
                    linearLayout.addView(adView.getEngagementButton());
                }
                adMarvelAdapterListener.onReceiveAd(linearLayout);

            } else if (updateAndParseNativeAd(adView)) {
                this.adMarvelAdapterListener
                        .onReceiveNativeAd((AdMarvelNativeAd) mAdmarvelNativeAdReference.get());

                if (mAdcolonyAdapter != null) {
                    // Keeps the filled view on the adapter's nativeAdView field only after a
                    // successful parse.
                    mAdcolonyAdapter.nativeAdView = adView;
                }
            }
        } else {
            Logging.log("AdColony Adapter : onRequestFilled - no listener found");
        }
    }

    @Override
    public void onRequestNotFilled(AdColonyZone zone) {
        if (this.adMarvelAdapterListener != null) {
            Logging.log("AdColony Adapter : onRequestNotFilled ");
            // Reports the unfilled request with code 205 and the reason text that AdMarvelUtils
            // returns for that code.
            this.adMarvelAdapterListener.onFailedToReceiveAd(
                    205,
                    AdMarvelUtils.getErrorReason(205));
        } else {
            Logging.log("AdColony Adapter : onRequestNotFilled - no listener found");
        }

    }

    @Override
    public void onUnmuted(AdColonyNativeAdView ad) {
        if (this.adMarvelAdapterListener != null) {
            Logging.log("AdColony Adapter : onUnmuted ");
            this.adMarvelAdapterListener.onAudioStart();
        } else {
            Logging.log("AdColony Adapter : onUnmuted - no listener found");
        }
    }
}
