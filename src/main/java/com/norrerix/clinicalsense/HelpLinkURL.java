/*
 * Clickable text span that forwards taps to PlayActivity.helpClicked with the help index given at
 * construction.
 */
package com.norrerix.clinicalsense;

import android.text.style.ClickableSpan;
import android.view.View;

class HelpLinkURL extends ClickableSpan {

    private PlayActivity activity;
    private int helpIndex;

    public HelpLinkURL(PlayActivity activity, int index) {
        this.activity = activity;
        this.helpIndex = index;
    }

    @Override
    public void onClick(View widget) {
        activity.helpClicked(this.helpIndex);
    }
}
