/*
 * Stand-in for a typed value of a native ad.
 */
package com.admarvel.android.ads.nativeads;

public class AdMarvelNativeMetadata {
    private String type;
    private String value;

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
