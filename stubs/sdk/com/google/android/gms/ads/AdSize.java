/*
 * Stand-in for Google Mobile Ads' banner sizes, in dp.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50, "BANNER");
    public static final AdSize LEADERBOARD = new AdSize(728, 90, "LEADERBOARD");

    private final int width;
    private final int height;
    private final String name;

    /**
     * Private in this stub, unlike the library's public width-and-height constructor for custom
     * sizes.
     */
    private AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " " + width + "x" + height;
    }
}
