// Stand-in for the Cauly ad SDK, which no registry here serves: it serves no ad.
package com.fsn.cauly;

import android.app.Activity;

/** The close ad never loads, so the app asks for exit confirmation itself. */
public class CaulyCloseAd {
    public void setDescriptionText(String text) {}

    public void setAdInfo(CaulyAdInfo adInfo) {}

    public void setCloseAdListener(CaulyCloseAdListener listener) {}

    public void resume(Activity activity) {}

    public boolean isModuleLoaded() { return false; }

    public void show(Activity activity) {}
}
