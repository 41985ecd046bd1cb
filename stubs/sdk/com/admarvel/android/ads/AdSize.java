/*
 * Stand-in for AdMarvel's banner sizes.
 */
package com.admarvel.android.ads;

public enum AdSize {
    HEIGHT_AUTO
}
