// Stand-in for the Cauly ad SDK, which no registry here serves: it serves no ad.
package com.fsn.cauly;

public interface CaulyCloseAdListener {
    void onFailedToReceiveCloseAd(CaulyCloseAd ad, int errorCode, String errorMsg);

    void onLeaveCloseAd(CaulyCloseAd ad);

    void onLeftClicked(CaulyCloseAd ad);

    void onReceiveCloseAd(CaulyCloseAd ad, boolean isChargeableAd);

    void onRightClicked(CaulyCloseAd ad);

    void onShowedCloseAd(CaulyCloseAd ad, boolean isChargeableAd);
}
