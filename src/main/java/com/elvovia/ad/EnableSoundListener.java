package com.elvovia.ad;

import android.view.View;
import android.widget.FrameLayout;

// The sound toggle while muted: a tap turns sound on and redraws the toggle in its layout.
public class EnableSoundListener implements View.OnClickListener {
    public final LegacyAdController adController;
    public final FrameLayout toggleLayout;

    public EnableSoundListener(LegacyAdController adController, FrameLayout toggleLayout) {
        this.adController = adController;
        this.toggleLayout = toggleLayout;
    }

    @Override
    public void onClick(View view) {
        this.adController.setSound(true, this.toggleLayout);
    }
}
