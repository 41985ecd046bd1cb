/*
 * Stand-in for a native ad's call to action: the button and its title.
 */
package com.admarvel.android.ads.nativeads;

import android.widget.Button;

public class AdMarvelNativeCta {
    private Button ctaButton;

    public void setCtaButton(Button ctaButton) {
        this.ctaButton = ctaButton;
    }

    public String getTitle() {
        return ctaButton.getText().toString();
    }
}
