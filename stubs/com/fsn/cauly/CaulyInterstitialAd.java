// Stand-in for the Cauly ad SDK, which no registry here serves: it serves no ad.
package com.fsn.cauly;

import android.app.Activity;

public class CaulyInterstitialAd {
    private CaulyInterstitialAdListener listener;

    public void setAdInfo(CaulyAdInfo adInfo) {}

    public void setInterstialAdListener(CaulyInterstitialAdListener listener) {
        this.listener = listener;
    }

    /** No ad is ever served: the listener hears at once that none was received. */
    public void requestInterstitialAd(Activity activity) {
        if (listener != null) listener.onFailedToReceiveInterstitialAd(this, -100, "No ad: this build serves no ads");
    }

    public void show() {}
}
