/*
 * Stand-in for an AdMarvel native ad: an adapter fills it from the map of its network's fields.
 */
package com.admarvel.android.ads.nativeads;

import java.util.Map;

public class AdMarvelNativeAd {
    private String displayName;
    private String shortMessage;
    private AdMarvelNativeCta cta;
    private Map<String, AdMarvelNativeMetadata> metadatas;

    @SuppressWarnings("unchecked")
    public void updateNativeAdFromAdapter(Map<String, Object> fields) {
        displayName = (String) fields.get("displayName");
        shortMessage = (String) fields.get("shortMessage");
        cta = (AdMarvelNativeCta) fields.get("cta");
        metadatas = (Map<String, AdMarvelNativeMetadata>) fields.get("metadatas");
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public AdMarvelNativeCta getCta() {
        return cta;
    }

    public Map<String, AdMarvelNativeMetadata> getMetadatas() {
        return metadatas;
    }
}
