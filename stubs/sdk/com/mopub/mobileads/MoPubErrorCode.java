package com.mopub.mobileads;

/**
 * Stand-in for MoPub's ad error codes.
 */
public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_NO_FILL
}
