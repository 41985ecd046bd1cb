package com.admarvel.android.ads;

/**
 * Stand-in for AdMarvel's banner sizes.
 */
public enum AdSize {
    HEIGHT_AUTO
}
