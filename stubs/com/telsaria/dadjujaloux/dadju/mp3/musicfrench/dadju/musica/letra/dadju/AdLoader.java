// Stand-in for the ad service, which is not rebuilt here: no ad network is reached, so the
// screen's ad area stays empty and takes no room.
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** With no ad shown there is nothing to refresh. */
    static void refresh() {
    }
}
